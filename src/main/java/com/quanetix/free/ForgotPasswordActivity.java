/*
 * Sends a Firebase password reset email to an address the user confirms. The field is prefilled
 * from the registered_email preference. A click with a non-empty address opens a Yes/No dialog,
 * and only Yes checks the network and calls sendPasswordResetEmail. Success finishes the activity;
 * failure keeps it open with an error toast.
 */
package com.quanetix.free;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;

public class ForgotPasswordActivity extends AppCompatActivity {

    private TextInputEditText emailTx;
    /**
     * Kept from onCreate so the dialog's Yes handler can use it.
     */
    private FirebaseAuth firebaseAuth;

    /**
     * True only when an active network is connected or connecting; a null ConnectivityManager or
     * no active network gives false.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        emailTx = findViewById(R.id.forgot_pass_email_tx_id);
        Button resetPassButton = findViewById(R.id.forgot_pass_forgot_pass_btn_id);

        firebaseAuth = FirebaseAuth.getInstance();

        SharedPreferences sharedPreferences = getSharedPreferences("com.quanetix.free",MODE_PRIVATE);
        // Defaults to an empty string, leaving the field blank when no email has been stored.
        String email = sharedPreferences.getString("registered_email","");

        emailTx.setText(email);

        resetPassButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Read and trimmed at click time, so edits to the prefilled address are used; this
                // local shadows the one read in onCreate.
                final String email = emailTx.getText().toString().trim();
                if (!TextUtils.isEmpty(email)){
                    // The dialog body comes from custom_alert_layout, with its text set to the
                    // reset-email string followed by a space and the entered address.
                    View dialogView = View.inflate(ForgotPasswordActivity.this,R.layout.custom_alert_layout,null);
                    TextView textView = dialogView.findViewById(R.id.org_msg_sent_tv_id);
                    AlertDialog.Builder builder = new AlertDialog.Builder(ForgotPasswordActivity.this);
                    builder.setView(dialogView);
                    textView.setText(R.string.password_reset_email_has_been_sent_to);
                    textView.append(" " + email);

                    builder.setTitle("Are you sure?");
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            // The network is checked only after Yes, so the confirmation dialog
                            // appears even when offline.
                            if (isOnline()){
                                firebaseAuth.sendPasswordResetEmail(email).addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        if (task.isSuccessful()){
                                            Toast.makeText(ForgotPasswordActivity.this, "Password reset email sent", Toast.LENGTH_LONG).show();
                                            // Both toasts are queued and show one after the other,
                                            // and they still appear after finish because toasts
                                            // are not tied to the activity window.
                                            Toast.makeText(ForgotPasswordActivity.this, "Please check your email", Toast.LENGTH_LONG).show();
                                            ForgotPasswordActivity.this.finish();
                                        }
                                        else {
                                            Toast.makeText(ForgotPasswordActivity.this, "Error in sending password reset email", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                            else {
                                Toast.makeText(ForgotPasswordActivity.this, "No internet connection", Toast.LENGTH_SHORT).show();
                            }

                        }
                    });

                    // A null listener on No just closes the dialog with nothing sent.
                    builder.setNegativeButton("No",null);
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
                else {
                    // An empty field never opens the dialog.
                    Toast.makeText(ForgotPasswordActivity.this, "Please enter your registered email", Toast.LENGTH_LONG).show();
                }

            }
        });

    }

}
