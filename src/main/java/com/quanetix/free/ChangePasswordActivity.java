/*
 * Lets a signed-in email user change their password. The button handler checks that all three
 * fields are filled, that the new and confirmation entries match and that a network is active. It
 * then shows a non-cancelable progress dialog and hands off to changePassword. That method
 * reauthenticates with the current password first and only then calls updatePassword, dismissing
 * the shared dialog on every outcome it reaches. Success moves on to CallActivity and finishes
 * this screen; failures keep the user here.
 */
package com.quanetix.free;

import android.app.AlertDialog;
import android.content.Intent;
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
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

public class ChangePasswordActivity extends AppCompatActivity {

    private TextInputEditText currentPassTx;
    private TextInputEditText newPassTx;
    private TextInputEditText confirmPassTx;
    /**
     * Progress dialog shared by onCreate and changePassword; showMessage must create it before
     * anything shows or dismisses it, since it is null until then.
     */
    private AlertDialog alertDialog;

    /**
     * Runs two asynchronous Firebase steps in sequence: it reauthenticates with an email
     * credential built from current, and only on success updates to newPass, because Firebase may
     * refuse a password change when the last sign-in is not recent. It expects alertDialog to be
     * showing already.
     */
    private void changePassword(final String current, final String newPass){

        final FirebaseUser user =  FirebaseAuth.getInstance().getCurrentUser();
        // Only email accounts can be reauthenticated this way; with no user or no email the dialog
        // is simply dismissed and no message is shown.
        if (user != null && user.getEmail() != null && !TextUtils.isEmpty(user.getEmail())) {
            AuthCredential authCredential = EmailAuthProvider.getCredential(user.getEmail(),current);
            user.reauthenticate(authCredential).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()){
                        user.updatePassword(newPass).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                alertDialog.dismiss();
                                if (task.isSuccessful()) {
                                    Toast.makeText(ChangePasswordActivity.this, "Password changed successfully", Toast.LENGTH_SHORT).show();
                                    // On success the user goes to CallActivity and this activity
                                    // is finished, so Back does not return to the form.
                                    Intent intent = new Intent(ChangePasswordActivity.this, CallActivity.class);
                                    startActivity(intent);
                                    ChangePasswordActivity.this.finish();
                                }
                                else {
                                    View view = findViewById(android.R.id.content);
                                    Snackbar.make(view, "Something went wrong. Please try again later", Snackbar.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                    else {
                        // A wrong current password, like any other reauthentication failure, lands
                        // here before any update is tried.
                        alertDialog.dismiss();
                        View view = findViewById(android.R.id.content);
                        Snackbar.make(view, "Authentication Failed", Snackbar.LENGTH_LONG).show();
                    }

                }
            });

        }
        else {
            alertDialog.dismiss();
        }
    }

    /**
     * Reports true when the active network is connected or still connecting; a missing
     * ConnectivityManager or no active network gives false.
     */
    private boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo;
        if (cm != null) {
            netInfo = cm.getActiveNetworkInfo();
        } else {
            netInfo = null;
        }
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Builds, but does not show, a fresh non-cancelable dialog from registration_alert and stores
     * it in alertDialog; each call replaces the previous instance.
     */
    private void showMessage(){
        View view = View.inflate(this,R.layout.registration_alert,null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.setCancelable(false);
        alertDialog = builder.create();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        currentPassTx = findViewById(R.id.change_password_current_pass_tx_id);
        newPassTx = findViewById(R.id.change_password_new_pass_tx_id);
        confirmPassTx = findViewById(R.id.change_password_confirm_pass_tx_id);
        Button changePassButton = findViewById(R.id.change_password_btn_id);

        changePassButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All three entries are trimmed, so surrounding spaces neither count as input nor
                // become part of the password.
                String currentPass = currentPassTx.getText().toString().trim();
                String newPass = newPassTx.getText().toString().trim();
                String confirmPass = confirmPassTx.getText().toString().trim();

                // Checks run in order and stop at the first failure. An empty field gets a
                // Required error on that field, while a mismatch or no network shows a toast. Only
                // input that passes every check starts the change.
                if (!TextUtils.isEmpty(currentPass)){
                    if (!TextUtils.isEmpty(newPass)){
                        if (!TextUtils.isEmpty(confirmPass)){
                            if (newPass.equals(confirmPass)){
                                if (isOnline()){
                                    showMessage();
                                    alertDialog.show();
                                    changePassword(currentPass,newPass);

                                }
                                else {
                                    Toast.makeText(ChangePasswordActivity.this, "No internet connection", Toast.LENGTH_SHORT).show();
                                }
                            }
                            else {
                                Toast.makeText(ChangePasswordActivity.this, "Passwords do not match", Toast.LENGTH_SHORT).show();
                            }
                        }
                        else {
                            confirmPassTx.setError("Required.");
                        }
                    }
                    else {
                        newPassTx.setError("Required.");
                    }
                }
                else {
                    currentPassTx.setError("Required.");
                }
            }
        });
    }

}
