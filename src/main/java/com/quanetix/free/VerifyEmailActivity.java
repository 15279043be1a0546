/*
 * Emails a verification link to the signed-in account and reports the outcome on screen. The login
 * button then signs out and opens OrgLoginActivity with needVerification set. onCreate sends the
 * mail only when a user exists and the device is online, behind a blocking dialog that
 * sendVerificationEmail's listener dismisses. Without a user or a connection nothing is sent and a
 * toast says why; the login button works in every case.
 */
package com.quanetix.free;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

/**
 * Sends the verification mail to the signed-in org and leads back to log in, where the
 * verification hint is shown.
 */
public class VerifyEmailActivity extends AppCompatActivity {

    private FirebaseAuth mAuth;
    private AlertDialog alertDialog;
    /**
     * Set to the success or failure text once the send finishes; if nothing was sent it keeps the
     * layout's text.
     */
    private TextView messageTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_email);

        messageTv = findViewById(R.id.verify_email_msg_tv_id);
        Button loginBtn = findViewById(R.id.verify_email_login_btn_id);

        mAuth = FirebaseAuth.getInstance();
        FirebaseUser mUser = mAuth.getCurrentUser();

        // The mail is sent once, when the screen opens.
        if (mUser != null) {
            if (isOnline()) {
                showMessage();
                alertDialog.show();
                sendVerificationEmail(mUser);
            } else {
                Toast.makeText(VerifyEmailActivity.this, "No internet connection", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(VerifyEmailActivity.this, "Could not find your account, please sign in", Toast.LENGTH_LONG).show();
        }

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Signed out, so the login screen does not skip ahead before the email is
                // verified.
                mAuth.signOut();
                Intent i = new Intent(VerifyEmailActivity.this, OrgLoginActivity.class);
                // Passed as the String "yes" rather than a boolean extra.
                i.putExtra("needVerification", "yes");
                startActivity(i);
                // Finished so Back from the login screen does not reopen this one and send again.
                finish();
            }
        });
    }

    /**
     * mUser is final so the listener can put its email into the result text.
     */
    private void sendVerificationEmail(final FirebaseUser mUser) {
        mUser.sendEmailVerification().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // Dismissed whether or not the send worked, so the blocking dialog never stays up
                // after the task ends.
                alertDialog.dismiss();
                if (task.isSuccessful()) {
                    messageTv.setText("Verification email has been sent to " + mUser.getEmail());
                    Toast.makeText(VerifyEmailActivity.this, "Verification email sent", Toast.LENGTH_SHORT).show();
                } else {
                    messageTv.setText("Could not send verification email to " + mUser.getEmail());
                    Toast.makeText(VerifyEmailActivity.this, "Error in sending verification email", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private boolean isOnline() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        if (connectivityManager != null){
            networkInfo = connectivityManager.getActiveNetworkInfo();
        }
        // A network still connecting counts as online; a null ConnectivityManager or no active
        // network counts as offline.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    // custom alert message
    private void showMessage(){
        View view = View.inflate(this, R.layout.registration_alert, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        // Not cancelable, so the screen stays blocked until the send completes.
        builder.setCancelable(false);
        alertDialog = builder.create();
    }
}
