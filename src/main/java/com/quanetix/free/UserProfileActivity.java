/*
 * Shows and edits the profile of a signed-in user without an email, stored under Users/<uid> in
 * the realtime database. onCreate sends users with a non-empty email to OrgProfileActivity
 * instead, and for everyone else it attaches a listener that fills seven text fields from that
 * node. The save button has two modes: a press while its label is anything other than "Save
 * changes" enables and recolours the fields and relabels the button. A press while it reads "Save
 * changes" validates the fields and writes them with updateChildren. A successful write returns to
 * UserActivity, and onDestroy detaches the listener.
 */
package com.quanetix.free;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;

public class UserProfileActivity extends AppCompatActivity {

    private TextInputEditText countryTx, nameTx, stateTx, distTx, addressTx, pinCodeTx, phoneTx;
    private Button saveBtn;

    private DatabaseReference mUserDatabase;
    /**
     * Set only in onCreate's no-email branch, and updateProfile will not write while it is null.
     */
    private String mCurrentUserId;
    /**
     * Kept so onDestroy can detach the same listener from the same node.
     */
    private ValueEventListener profileListener;
    /**
     * Recreated by showMessage before each save.
     */
    private AlertDialog dialog;

    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = (cm != null) ? cm.getActiveNetworkInfo() : null;
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Locks or unlocks all seven fields together: false is view mode and true is edit mode.
     */
    private void enableTextInput(boolean val) {
        countryTx.setEnabled(val);
        nameTx.setEnabled(val);
        stateTx.setEnabled(val);
        distTx.setEnabled(val);
        addressTx.setEnabled(val);
        pinCodeTx.setEnabled(val);
        phoneTx.setEnabled(val);
    }

    private void showMessage() {

        AlertDialog.Builder builder;

        View viewAlert = View.inflate(this, R.layout.registration_alert, null);
        builder = new AlertDialog.Builder(this);
        builder.setView(viewAlert);
        builder.setCancelable(false);

        dialog = builder.create();
    }
    private void updateProfile() {
        // Every value is trimmed, so a field holding only spaces counts as empty.
        String iCountry = countryTx.getText().toString().trim();
        String iName = nameTx.getText().toString().trim();
        String iState = stateTx.getText().toString().trim();
        String iDist = distTx.getText().toString().trim();
        String iAddress = addressTx.getText().toString().trim();
        String iPinCode = pinCodeTx.getText().toString().trim();
        String iPhoneNo = phoneTx.getText().toString().trim();

        // Six fields are required. The phone number may be empty and is then written as an empty
        // string.
        if (TextUtils.isEmpty(iCountry) || TextUtils.isEmpty(iName)
                || TextUtils.isEmpty(iState) || TextUtils.isEmpty(iDist)
                || TextUtils.isEmpty(iAddress) || TextUtils.isEmpty(iPinCode)){
            Toast.makeText(UserProfileActivity.this, "Fill up the required fields", Toast.LENGTH_LONG).show();

        }else if (!isOnline()){
            Toast.makeText(UserProfileActivity.this, "No internet connection", Toast.LENGTH_SHORT).show();

        }else{
            // Null when nobody was signed in or when onCreate redirected to the org profile.
            if (mCurrentUserId != null){

                // Disabling the button and showing the non-cancelable dialog stops a second save
                // from starting while this one is pending.
                saveBtn.setEnabled(false);
                showMessage();
                dialog.show();

                // updateChildren overwrites only these seven children and leaves any other
                // children of the user's node untouched.
                HashMap<String, Object> userMap = new HashMap<>();
                userMap.put("country", iCountry);
                userMap.put("name", iName);
                userMap.put("state", iState);
                userMap.put("district", iDist);
                userMap.put("address", iAddress);
                userMap.put("pinCode", iPinCode);
                userMap.put("phoneNo", iPhoneNo);

                mUserDatabase.child(mCurrentUserId).updateChildren(userMap, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {

                        // Every completion first returns the screen to view mode (button
                        // re-enabled with the edit label, fields locked, dialog closed) and only
                        // then reports the result.
                        saveBtn.setEnabled(true);
                        saveBtn.setText(R.string.edit_profile);
                        enableTextInput(false);
                        dialog.dismiss();

                        if (databaseError != null){
                            Toast.makeText(UserProfileActivity.this, "An error occurred, please check internet connection", Toast.LENGTH_LONG).show();

                        }else{
                            Toast.makeText(UserProfileActivity.this, "Changes Saved", Toast.LENGTH_SHORT).show();
                            // Starts a fresh UserActivity and finishes this screen, the same as
                            // onBackPressed does.
                            Intent profile = new Intent(UserProfileActivity.this, UserActivity.class);
                            startActivity(profile);
                            finish();
                        }
                    }
                });

            }else {
                Toast.makeText(UserProfileActivity.this, "An error occurred, please restart your application", Toast.LENGTH_LONG).show();
            }
        }

    }
    /**
     * Sets black text on all seven fields when the screen enters edit mode.
     */
    private void setTextInputColor() {
        countryTx.setTextColor(Color.BLACK);
        nameTx.setTextColor(Color.BLACK);
        stateTx.setTextColor(Color.BLACK);
        distTx.setTextColor(Color.BLACK);
        addressTx.setTextColor(Color.BLACK);
        pinCodeTx.setTextColor(Color.BLACK);
        phoneTx.setTextColor(Color.BLACK);
    }

    @Override
    public void onBackPressed() {
        // The default handling finishes this activity, and a new UserActivity is also started, so
        // going back leads to a new home screen instance.
        super.onBackPressed();
        startActivity(new Intent(UserProfileActivity.this, UserActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);

        //FIREBASE
        mUserDatabase = FirebaseDatabase.getInstance().getReference().child("Users");
        // Null when nobody is signed in. In that case no listener is attached and the fields stay
        // blank.
        FirebaseUser mCurrentUser = FirebaseAuth.getInstance().getCurrentUser();

        //LINK TO ACTIVITY
        countryTx = findViewById(R.id.user_pro_country_tx_id);
        nameTx = findViewById(R.id.user_pro_name_tx_id);
        stateTx = findViewById(R.id.user_pro_state_tx_id);
        distTx = findViewById(R.id.user_pro_dist_tx_id);
        addressTx = findViewById(R.id.user_pro_address_tx_id);
        pinCodeTx = findViewById(R.id.user_pro_pin_tx_id);
        phoneTx = findViewById(R.id.user_pro_phone_tx_id);

        saveBtn = findViewById(R.id.user_pro_sub_btn_id);

        //FIREBASE
        if (mCurrentUser != null) {

            String email = mCurrentUser.getEmail();
            // A non-empty email is the same test UserActivity uses to send a user to the org flow,
            // and here it hands the user to the org profile screen.
            if (email != null && !email.isEmpty()){

                Intent orgProfile = new Intent(UserProfileActivity.this, OrgProfileActivity.class);
                startActivity(orgProfile);
                finish();

            }else {

                mCurrentUserId = mCurrentUser.getUid();
                // A persistent listener overwrites all fields on every remote change, including
                // while the user is editing, until onDestroy removes it. Missing children read as
                // null and show as empty text.
                profileListener = mUserDatabase.child(mCurrentUserId).addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                        String varCountry = dataSnapshot.child("country").getValue(String.class);
                        String varName = dataSnapshot.child("name").getValue(String.class);
                        String varState = dataSnapshot.child("state").getValue(String.class);
                        String varDist = dataSnapshot.child("district").getValue(String.class);
                        String varAddress = dataSnapshot.child("address").getValue(String.class);
                        String varPinCode = dataSnapshot.child("pinCode").getValue(String.class);
                        String varPhoneNo = dataSnapshot.child("phoneNo").getValue(String.class);

                        countryTx.setText(varCountry);
                        nameTx.setText(varName);
                        stateTx.setText(varState);
                        distTx.setText(varDist);
                        addressTx.setText(varAddress);
                        pinCodeTx.setText(varPinCode);
                        phoneTx.setText(varPhoneNo);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                    }
                });
            }
        }


        // The button's current label picks the action. "Save changes" triggers a save, and any
        // other label switches the fields into edit mode and sets the label from
        // R.string.save_changes.
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //TEXT OF BUTTON IS SAVE CHANGES
                if (saveBtn.getText().equals("Save changes")) {

                    updateProfile();

                }else {
                    saveBtn.setText(R.string.save_changes);
                    enableTextInput(true);
                    setTextInputColor();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mCurrentUserId is always set when profileListener is, so this path matches the node the
        // listener was added to.
        if (profileListener != null) {
            mUserDatabase.child(mCurrentUserId).removeEventListener(profileListener);
        }
    }
}
