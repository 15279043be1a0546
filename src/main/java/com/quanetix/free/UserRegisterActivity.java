/*
 * Collects the user's address details, signs the user in anonymously and writes the details under
 * Users/<uid>. register() checks the fields and the connection, shows a blocking dialog and chains
 * two asynchronous steps: anonymous sign-in, then updateChildren on that uid's node. The dialog is
 * dismissed when sign-in fails or when the write completes. onStart sends any already signed-in
 * user straight to UserActivity, so the form is shown only while no one is signed in.
 */
package com.quanetix.free;

import android.app.AlertDialog;
import android.content.Intent;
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
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;

/**
 * Entry of the user role. Users sign in without an email; their details go to Users/<uid> with
 * the keys UserProfileActivity reads and edits.
 */
public class UserRegisterActivity extends AppCompatActivity {

    /**
     * Form inputs bound in onCreate; register() reads all seven on every click.
     */
    private TextInputEditText countryTx, nameTx, stateTx, distTx, addressTx, pinCodeTx, phoneTx;

    private FirebaseAuth mAuth;
    private DatabaseReference mUserDatabase;
    /**
     * Created by showMessage on each valid attempt; dismissed by whichever asynchronous step ends
     * the attempt.
     */
    private AlertDialog dialog;

    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // A null ConnectivityManager is treated as having no active network.
        NetworkInfo networkInfo = (cm != null) ? cm.getActiveNetworkInfo() : null;
        // A network that is still connecting counts as online.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    private void showMessage() {

        AlertDialog.Builder builder;

        View viewAlert = View.inflate(this, R.layout.registration_alert, null);
        builder = new AlertDialog.Builder(this);
        builder.setView(viewAlert);
        // Not cancelable, so the user cannot dismiss it and submit again while sign-in or the
        // write is running.
        builder.setCancelable(false);

        dialog = builder.create();
    }

    private void register() {
        // Values are read and trimmed before the asynchronous calls and held in finals, so the
        // listeners write exactly what was typed at click time.
        final String iCountry = countryTx.getText().toString().trim();
        final String iName = nameTx.getText().toString().trim();
        final String iState = stateTx.getText().toString().trim();
        final String iDist = distTx.getText().toString().trim();
        final String iAddress = addressTx.getText().toString().trim();
        final String iPinCode = pinCodeTx.getText().toString().trim();
        final String iPhoneNo = phoneTx.getText().toString().trim();

        // Phone number is optional; every other field must be non-empty after trimming.
        if (TextUtils.isEmpty(iCountry) || TextUtils.isEmpty(iName)
                || TextUtils.isEmpty(iState) || TextUtils.isEmpty(iDist)
                || TextUtils.isEmpty(iAddress) || TextUtils.isEmpty(iPinCode)){
            Toast.makeText(UserRegisterActivity.this, "Fill up the required fields", Toast.LENGTH_LONG).show();

        }else if (!isOnline()){
            // Reached only when every required field is filled; nothing is signed in or written
            // offline.
            Toast.makeText(UserRegisterActivity.this, "No internet connection", Toast.LENGTH_SHORT).show();

        }else{
            // Must precede dialog.show(), since it assigns the dialog being shown.
            showMessage();
            dialog.show();

            // Sign-in comes first because the uid it yields is the key under Users.
            mAuth.signInAnonymously().addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    FirebaseUser mCurrentUser = mAuth.getCurrentUser();
                    // A successful task with no current user is also treated as failure, since
                    // there would be no uid to write under.
                    if (!task.isSuccessful() || mCurrentUser == null){
                        dialog.dismiss();
                        Toast.makeText(UserRegisterActivity.this, "Sorry, an error occurred", Toast.LENGTH_LONG).show();
                        return;
                    }

                    HashMap<String, Object> userMap = new HashMap<>();
                    userMap.put("country", iCountry);
                    userMap.put("name", iName);
                    userMap.put("state", iState);
                    userMap.put("district", iDist);
                    userMap.put("address", iAddress);
                    userMap.put("pinCode", iPinCode);
                    // phoneNo is written even when it is empty, so the node always receives all
                    // seven keys.
                    userMap.put("phoneNo", iPhoneNo);

                    // updateChildren sets only these seven children of Users/<uid> and leaves any
                    // others untouched.
                    mUserDatabase.child(mCurrentUser.getUid()).updateChildren(userMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            dialog.dismiss();
                            if (task.isSuccessful()){
                                Toast.makeText(UserRegisterActivity.this, "Registration successful", Toast.LENGTH_SHORT).show();
                                // Finished after starting UserActivity, so Back does not return to
                                // the filled form.
                                startActivity(new Intent(UserRegisterActivity.this, UserActivity.class));
                                finish();
                            }else {
                                // The form stays filled, so the user can press register again.
                                Toast.makeText(UserRegisterActivity.this, "An error occurred, please check internet connection", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_register);

        //FIREBASE
        mAuth = FirebaseAuth.getInstance();
        // Root of all user records; register() appends the uid.
        mUserDatabase = FirebaseDatabase.getInstance().getReference().child("Users");

        //LINK TO ACTIVITY
        countryTx = findViewById(R.id.user_reg_country_tx_id);
        nameTx = findViewById(R.id.user_reg_name_tx_id);
        stateTx = findViewById(R.id.user_reg_state_tx_id);
        distTx = findViewById(R.id.user_reg_dist_tx_id);
        addressTx = findViewById(R.id.user_reg_address_tx_id);
        pinCodeTx = findViewById(R.id.user_reg_pin_tx_id);
        phoneTx = findViewById(R.id.user_reg_phone_tx_id);

        Button registerBtn = findViewById(R.id.user_reg_register_btn_id);

        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A signed-in user has registered already and goes straight to the user home.
        if (mAuth.getCurrentUser() != null){
            startActivity(new Intent(UserRegisterActivity.this, UserActivity.class));
            finish();
        }
    }
}
