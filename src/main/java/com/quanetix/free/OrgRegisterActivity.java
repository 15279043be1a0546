/*
 * Registers an organization account with Firebase Auth from a four-field form. The create button
 * validates the fields, checks connectivity, shows a non-cancelable progress dialog and calls
 * createUser. createUser's completion listener dismisses the dialog and routes by outcome: a weak
 * password marks the password field, while an existing email or a successful sign-up stores the
 * email under "registered_email" and opens the login or email-verification screen. onStart skips
 * the form when a signed-in user already has a verified email, and the back key leads to
 * OrgAccountActivity.
 */
package com.quanetix.free;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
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
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseAuthWeakPasswordException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;

public class OrgRegisterActivity extends AppCompatActivity {

        private TextInputEditText orgTx, emailTx, passwordTx, confirmPassTx;

        /**
         * Set in onCreate, before any click handler or onStart uses it.
         */
        private FirebaseAuth mAuth;

        /**
         * Private preferences file named "com.quanetix.free", opened in onCreate; both the
         * collision path and the success path write the entered email to it.
         */
        private SharedPreferences sharedPreferences;

        /**
         * Progress dialog that showMessage builds just before createUser runs; each completion
         * path of createUser dismisses it first.
         */
        private AlertDialog alertDialog;

        @Override
        public void onBackPressed() {
                super.onBackPressed();
                startActivity(new Intent(this, OrgAccountActivity.class));
                finish();
        }

        /**
         * Called while the progress dialog is showing. Each path dismisses the dialog before it
         * reports the error or moves on.
         */
        private void createUser(final String orgName, final String email, final String password){
                mAuth.createUserWithEmailAndPassword(email, password)
                        .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                                @Override
                                public void onComplete(@NonNull Task<AuthResult> task) {
                                        if (!task.isSuccessful()) {
                                                alertDialog.dismiss();
                                                try {
                                                        // Rethrowing the task's exception lets the catch
                                                        // clauses below choose a response by exception type;
                                                        // a failed task with no exception only shows a
                                                        // generic toast.
                                                        if(task.getException() != null){
                                                                throw task.getException();
                                                        }else {
                                                                Toast.makeText(OrgRegisterActivity.this, "Sorry, an error occurred", Toast.LENGTH_LONG).show();
                                                        }
                                                } catch(FirebaseAuthWeakPasswordException e) {
                                                        // A weak password keeps the user on the form, with
                                                        // the error shown on the password field.
                                                        passwordTx.setError("Password is too weak.");
                                                        passwordTx.requestFocus();
                                                } catch(FirebaseAuthUserCollisionException e) {
                                                        // An email that is already registered sends the user
                                                        // to the login screen, with that email saved in
                                                        // preferences.
                                                        Toast.makeText(OrgRegisterActivity.this, "Email already exists. Please log in", Toast.LENGTH_LONG).show();
                                                        sharedPreferences.edit().putString("registered_email", email).apply();
                                                        startActivity(new Intent(OrgRegisterActivity.this, OrgLoginActivity.class));
                                                        finish();
                                                } catch (Exception e) {
                                                        // Any other failure shows a snackbar on the content
                                                        // root and leaves the form as it was.
                                                        Snackbar.make(findViewById(android.R.id.content), "Registration fail.", Snackbar.LENGTH_SHORT).show();
                                                }
                                        } else {
                                                alertDialog.dismiss();
                                                // A successful sign-up leaves the new user signed
                                                // in; if no current user is found, the method
                                                // returns with the dialog closed and no message
                                                // shown.
                                                FirebaseUser currentUser = mAuth.getCurrentUser();
                                                if (currentUser == null){
                                                        return;
                                                }
                                                UserProfileChangeRequest request = new UserProfileChangeRequest.Builder()
                                                        .setDisplayName(orgName)
                                                        .build();
                                                // The display-name update is started, but its result
                                                // is not awaited; the verification screen opens
                                                // straight away.
                                                currentUser.updateProfile(request);
                                                sharedPreferences.edit().putString("registered_email", email).apply();
                                                startActivity(new Intent(OrgRegisterActivity.this, VerifyEmailActivity.class));
                                                finish();
                                        }
                                }
                        });

        }

        /**
         * A connected or connecting active network counts as online; with no ConnectivityManager
         * or no active network it returns false.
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
         * Builds, but does not show, a non-cancelable dialog from registration_alert and stores it
         * in alertDialog, so the back key cannot close it while sign-up runs.
         */
        private void showMessage() {
                View mView = View.inflate(this, R.layout.registration_alert, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(mView);
                builder.setCancelable(false);
                alertDialog = builder.create();
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_org_register);

                orgTx = findViewById(R.id.org_reg_display_name_tx_id);
                emailTx = findViewById(R.id.org_reg_email_tx_id);
                passwordTx = findViewById(R.id.org_reg_password_tx_id);
                confirmPassTx = findViewById(R.id.org_reg_confirm_password_tx_id);

                Button createBtn = findViewById(R.id.org_reg_create_button_id);
                mAuth = FirebaseAuth.getInstance();

                sharedPreferences = getSharedPreferences("com.quanetix.free", Context.MODE_PRIVATE);

                createBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                                String orgName = orgTx.getText().toString().trim();
                                String email = emailTx.getText().toString().trim();
                                String password = passwordTx.getText().toString().trim();
                                String confirmPassword = confirmPassTx.getText().toString().trim();

                                // The checks run in order, and only the first failing one is
                                // reported. Password and confirmation are compared after trimming,
                                // so "  pass1 " and "pass1" match, and the trimmed value is what
                                // createUser sends.
                                if (TextUtils.isEmpty(orgName)) {
                                        orgTx.setError("Required.");
                                }else if (TextUtils.isEmpty(email)) {
                                        emailTx.setError("Required.");
                                }else if (TextUtils.isEmpty(password)) {
                                        passwordTx.setError("Required.");
                                }else if (TextUtils.isEmpty(confirmPassword)) {
                                        confirmPassTx.setError("Required.");
                                }else if (!password.equals(confirmPassword)) {
                                        Toast.makeText(OrgRegisterActivity.this, "Passwords do not match.", Toast.LENGTH_SHORT).show();
                                }else {
                                        if (isOnline())  {
                                                // The dialog is built and shown before createUser,
                                                // so it is already in alertDialog when the
                                                // completion listener dismisses it.
                                                showMessage();
                                                alertDialog.show();
                                                createUser(orgName, email, password);
                                        } else {
                                                Toast.makeText(OrgRegisterActivity.this, "No internet connection.", Toast.LENGTH_SHORT).show();
                                        }
                                }
                        }
                });
        }

        @Override
        public void onStart() {
                super.onStart();
                FirebaseUser currentUser = mAuth.getCurrentUser();
                // The email must be non-null, non-empty and verified; an unverified user stays on
                // this form. This runs on every start, so a verified user is sent to
                // OrgInfoActivity and this screen is finished.
                if (currentUser != null && (currentUser.getEmail() != null) &&
                        (!currentUser.getEmail().isEmpty()) && currentUser.isEmailVerified()) {
                        startActivity(new Intent(this, OrgInfoActivity.class));
                        finish();
                }
        }
}
