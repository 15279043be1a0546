/*
 * Lets a signed-in user view and edit an organization profile stored in Firebase Realtime Database
 * under a key built from their email. onCreate attaches a value listener that fills seven text
 * fields from Org/<key>. A single button toggles between an edit mode, which unlocks the fields,
 * and a save mode, which calls updateProfile. Saving first sets the Auth display name to the
 * organization name and, only if that succeeds, writes the profile and the workspace's org name in
 * one multi-path update. The listener is kept in profileListener so that onDestroy can detach it
 * from the same location.
 */
package com.quanetix.free;

import android.app.AlertDialog;
import android.content.Context;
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

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

public class OrgProfileActivity extends AppCompatActivity {

    /**
     * The seven profile inputs: onDataChange fills them, enableTextInput locks or unlocks them,
     * and updateProfile reads them.
     */
    private TextInputEditText orgTx, phoneTx, countryTx, stateTx, distTx, addressTx, pinCodeTx;

    private Button saveChangesBtn;

    /**
     * Progress dialog that showMessage rebuilds for each save attempt and that every completion
     * path of updateProfile dismisses.
     */
    private AlertDialog dialog;

    /**
     * Database root; updateProfile writes through it with path keys, and onDestroy rebuilds the
     * listener location from it.
     */
    private DatabaseReference  mRootRef;
    private FirebaseUser mCurrentUser;
    /**
     * Email of the current user, read once in onCreate; every database key used by this screen is
     * derived from it with getSmoothEmail.
     */
    private String mEmail;
    private ValueEventListener profileListener;
    
    // Firebase keys may not contain '.', '#', '$', '/', '[' or ']'
    private String getSmoothEmail(String email){
        return email.replace(".", "dot").replace("#", "hash").replace("$", "dollar").replace("/", "fSlash")
                .replace("[", "lBracket").replace("]", "rBracket");
    }

    /**
     * A connected or still-connecting active network counts as online; a missing
     * ConnectivityManager or no active network returns false.
     */
    private boolean isOnline(){
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        if (connectivityManager != null) {
            networkInfo = connectivityManager.getActiveNetworkInfo();
        }
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }
    
    /**
     * Forces black text on every input when the button switches them into edit mode.
     */
    private void setTextInputColor(){
        orgTx.setTextColor(Color.BLACK);
        phoneTx.setTextColor(Color.BLACK);
        countryTx.setTextColor(Color.BLACK);
        stateTx.setTextColor(Color.BLACK);
        distTx.setTextColor(Color.BLACK);
        addressTx.setTextColor(Color.BLACK);
        pinCodeTx.setTextColor(Color.BLACK);
    }
    
    /**
     * Sets whether all seven inputs accept edits: false once a database write completes, true when
     * the button enters save mode.
     */
    private void enableTextInput(boolean b){
        orgTx.setEnabled(b);
        phoneTx.setEnabled(b);
        countryTx.setEnabled(b);
        stateTx.setEnabled(b);
        distTx.setEnabled(b);
        addressTx.setEnabled(b);
        pinCodeTx.setEnabled(b);
    }

    /**
     * Builds a new non-cancelable dialog from registration_alert and stores it in dialog without
     * showing it; the caller shows it, and the back key cannot close it while a save runs.
     */
    private void showMessage() {
        View mView = View.inflate(this, R.layout.registration_alert, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(mView);
        builder.setCancelable(false);
        dialog = builder.create();
    }
    
    private void updateProfile(){
        final String org = orgTx.getText().toString().trim();
        String ph = phoneTx.getText().toString().trim();
        String country = countryTx.getText().toString().trim();
        String state = stateTx.getText().toString().trim();
        String district = distTx.getText().toString().trim();
        String address = addressTx.getText().toString().trim();
        String pinCode = pinCodeTx.getText().toString().trim();
        // Every field except phone must be non-empty after trimming; a blank phone is saved as an
        // empty string.
        if (!(TextUtils.isEmpty(org) || TextUtils.isEmpty(country) || TextUtils.isEmpty(state) || TextUtils.isEmpty(district) || TextUtils.isEmpty(address) || TextUtils.isEmpty(pinCode))) {
            if(isOnline()) {
                showMessage();
                dialog.show();
                // Disabling the button blocks a second save while the first is in flight; both
                // completion paths enable it again.
                saveChangesBtn.setEnabled(false);

                // These keys match the children that onDataChange reads, so a saved profile
                // reloads into the same inputs.
                final HashMap<String, String> mOrg = new HashMap<String, String>();
                mOrg.put("org", org);
                mOrg.put("phone", ph);
                mOrg.put("country", country);
                mOrg.put("state", state);
                mOrg.put("district", district);
                mOrg.put("address", address);
                mOrg.put("pinCode", pinCode);

                final Map updates = new HashMap();
                updates.put("Org/" + getSmoothEmail(mEmail), mOrg);
                updates.put("workSpace/" + getSmoothEmail(mEmail) + "/org", org);

                // The Auth display name is updated first; the database write is attempted only if
                // that succeeds.
                UserProfileChangeRequest changeRequest = new UserProfileChangeRequest.Builder().setDisplayName(org).build();
                mCurrentUser.updateProfile(changeRequest).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            mRootRef.updateChildren(updates, new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                                    // Runs whether the write succeeded or failed: the inputs are
                                    // locked and the button returns to edit mode either way, so
                                    // retrying after a failed write needs a fresh switch into edit
                                    // mode. A successful write that changes the node also triggers
                                    // the value listener, which refills the inputs.
                                    dialog.dismiss();
                                    saveChangesBtn.setEnabled(true);
                                    enableTextInput(false);
                                    saveChangesBtn.setText(R.string.edit_profile);
                                    Toast toast;
                                    if (databaseError != null){
                                        toast = Toast.makeText(OrgProfileActivity.this, "An error occurred, check internet connection", Toast.LENGTH_LONG);
                                    }else {
                                        toast = Toast.makeText(OrgProfileActivity.this, "Changes Saved", Toast.LENGTH_SHORT);
                                    }
                                    toast.show();
                                }
                            });
                        } else {
                            // The Auth update failed, so nothing is written; the button is enabled
                            // again and the inputs stay editable, so the user can press save
                            // again.
                            dialog.dismiss();
                            saveChangesBtn.setEnabled(true);
                            Toast.makeText(OrgProfileActivity.this, "An error occurred, please check internet connection", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }else {
                Toast.makeText(this, "No internet connection", Toast.LENGTH_SHORT).show();
            }
        }else {
            Toast.makeText(this, "Fill up the required fields", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_org_profile);

        orgTx = findViewById(R.id.change_org_name_tx_id);
        phoneTx = findViewById(R.id.change_org_ph_tx_id);
        countryTx = findViewById(R.id.change_org_country_tx_id);
        stateTx = findViewById(R.id.change_state_tx_id);
        distTx = findViewById(R.id.change_district_tx_id);
        addressTx = findViewById(R.id.change_address_tx_id);
        pinCodeTx = findViewById(R.id.change_org_pin_code_tx_id);

        saveChangesBtn = findViewById(R.id.change_save_changes_btn_id);
        final DatabaseReference orgRef = FirebaseDatabase.getInstance().getReference().child("Org");
         mRootRef = FirebaseDatabase.getInstance().getReference();
        mCurrentUser = FirebaseAuth.getInstance().getCurrentUser();
        // With no signed-in user or a null email, no listener is attached and the fields stay
        // empty; the button handler below is still set.
        if(mCurrentUser != null) {
            mEmail = mCurrentUser.getEmail();
            if(mEmail != null) {
                if (!mEmail.isEmpty()) {
                    // addValueEventListener fires now and again on every change to this node, until
                    // onDestroy removes it. Each time it refills all fields, replacing any unsaved
                    // edits. A missing node gives null values, which leave the fields empty.
                    profileListener = orgRef.child(getSmoothEmail(mEmail)).addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            String org = dataSnapshot.child("org").getValue(String.class);
                            String ph = dataSnapshot.child("phone").getValue(String.class);
                            String country = dataSnapshot.child("country").getValue(String.class);
                            String state = dataSnapshot.child("state").getValue(String.class);
                            String district = dataSnapshot.child("district").getValue(String.class);
                            String address = dataSnapshot.child("address").getValue(String.class);
                            String pinCode = dataSnapshot.child("pinCode").getValue(String.class);

                            orgTx.setText(org);
                            phoneTx.setText(ph);
                            countryTx.setText(country);
                            stateTx.setText(state);
                            distTx.setText(district);
                            addressTx.setText(address);
                            pinCodeTx.setText(pinCode);
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                        }
                    });
                }else {
                    Toast.makeText(this, "An error occurred, please sign in again", Toast.LENGTH_LONG).show();
                }
            }
        }

        saveChangesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button's label acts as the mode flag: this label runs updateProfile, and any
                // other label switches to save mode and unlocks the inputs.
                if (saveChangesBtn.getText().equals("Save changes")){
                    updateProfile();
                }else {
                    saveChangesBtn.setText(R.string.save_changes);
                    enableTextInput(true);
                    setTextInputColor();
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // profileListener is non-null only when onCreate found a non-empty email, so mEmail is set
        // here. The location must be the same Org/<key> that the listener was added to for the
        // removal to take effect.
        if (profileListener != null) {
            mRootRef.child("Org").child(getSmoothEmail(mEmail)).removeEventListener(profileListener);
        }
    }
}
