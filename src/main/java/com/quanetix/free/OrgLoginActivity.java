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
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthWeakPasswordException;
import com.google.firebase.auth.FirebaseUser;

/**
 * Signs in with email and password. Verified users go to OrgInfoActivity and unverified users go
 * to VerifyEmailActivity.
 */
public class OrgLoginActivity extends AppCompatActivity {


    private TextInputEditText emailTx, passwordTx;
    private FirebaseAuth mAuth;
    private AlertDialog alertDialog;
    private SharedPreferences sharedPreferences;

    /**
     * The parent call already finishes this screen. OrgAccountActivity is started explicitly so
     * that back leads there.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        Intent i = new Intent(OrgLoginActivity.this, OrgAccountActivity.class);
        startActivity(i);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_org_login);

        emailTx = findViewById(R.id.org_login_email_tx_id);
        passwordTx = findViewById(R.id.org_login_password_tx_id);
        Button loginBtn = findViewById(R.id.org_login_btn_id);
        TextView forgotPassBtn = findViewById(R.id.org_login_forgot_pass_btn_id);
        TextView newAccBtn = findViewById(R.id.org_login_new_acc_btn_id);
        TextView needVerificationTv = findViewById(R.id.org_login_need_verification_tv_id);

        mAuth = FirebaseAuth.getInstance();
        // Same preferences file as OrgInfoActivity, so keys such as "registered_email" are shared
        // between them.
        sharedPreferences = getSharedPreferences("com.quanetix.free", MODE_PRIVATE);

        // Prefills the email saved at registration, before a password reset, or after an
        // unverified login.
        String email = sharedPreferences.getString("registered_email", "");
        emailTx.setText(email);

        // The hint is shown only when the extra is exactly "yes".
        String needVerification = getIntent().getStringExtra("needVerification");
        if (needVerification != null){
            if (needVerification.equals("yes")){
                needVerificationTv.setVisibility(View.VISIBLE);
            }
        }


        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String email = emailTx.getText().toString().trim();
                // Trimming applies to the password too, so surrounding spaces are never sent.
                String password = passwordTx.getText().toString().trim();

                // Flags only the first empty field per click.
                if (TextUtils.isEmpty(email)){
                    emailTx.setError("Required.");
                    return;
                }
                if (TextUtils.isEmpty(password)){
                    passwordTx.setError ("Required.");
                    return;
                }

                if (isOnline()){
                    // The dialog is created fresh and then dismissed on every outcome path of
                    // login.
                    showMessage();
                    alertDialog.show();
                    login(email, password);
                }else {
                    Toast.makeText(OrgLoginActivity.this, "No internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        });

        forgotPassBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saves the text untrimmed so ForgotPasswordActivity can read it from
                // "registered_email".
                if (!TextUtils.isEmpty(emailTx.getText().toString())){
                    sharedPreferences.edit().putString("registered_email",
                            emailTx.getText().toString()).apply();
                }

                Intent i = new Intent(OrgLoginActivity.this, ForgotPasswordActivity.class);
                startActivity(i);
            }
        });


        newAccBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(OrgLoginActivity.this, OrgRegisterActivity.class);
                startActivity(i);
                // Finishing here means back from registration does not return to this screen.
                finish();
            }
        });

    }


    @Override
    protected void onStart() {
        super.onStart();
        // if user already signed in and verified go to info activity
        FirebaseUser mUser = mAuth.getCurrentUser();
        // Users who are signed in but unverified stay here to log in again.
        if(mUser != null){
            String mEmail = mUser.getEmail();
            if (mEmail != null){
                if (mUser.isEmailVerified()){
                    Intent i = new Intent(OrgLoginActivity.this, OrgInfoActivity.class);
                    startActivity(i);
                    finish();
                }
            }
        }
    }

    private boolean isOnline() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        if (connectivityManager != null){
            networkInfo = connectivityManager.getActiveNetworkInfo();
        }
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }


    // sign in with email and password
    private void login(String email, String password){

        // Not bound to this activity's lifecycle, so the dialog is dismissed even when the user
        // leaves the screen before the task completes.
        mAuth.signInWithEmailAndPassword(email, password).addOnCompleteListener(
        new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {

                    if (task.isSuccessful()){
                        checkIfEmailVerified();
                    }else {
                        // there was an error
                        alertDialog.dismiss();
                        if (task.getException() != null)
                        {
                            try
                            {
                                // Rethrowing lets the catch blocks below sort the error by type.
                                // Everything except a weak password is reported as a mismatch.
                                throw task.getException();
                            }
                            catch(FirebaseAuthWeakPasswordException e)
                            {
                                passwordTx.setError("Password is too weak.");
                                passwordTx.requestFocus();
                            }

                            catch(Exception e)
                            {
                                Snackbar.make(findViewById(android.R.id.content), "Email and password " +
                                        "does not match", Snackbar.LENGTH_LONG).show();
                            }
                        }else {
                            Toast.makeText(OrgLoginActivity.this, "Log in fail", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
    }

    // check if user verified it's email
    private void checkIfEmailVerified()
    {
        // Reads the user again after sign-in. A null user here counts as a failed login.
        FirebaseUser mUser = FirebaseAuth.getInstance().getCurrentUser();
        if (mUser != null)
        {
            alertDialog.dismiss();
            Intent i;
            if (mUser.isEmailVerified())
            {
                // user verified
                Toast.makeText(this, "Log in successful", Toast.LENGTH_SHORT).show();
                i = new Intent(OrgLoginActivity.this, OrgInfoActivity.class);
            }
            else
            {
                // user didn't verify its email
                sharedPreferences.edit().putString("registered_email", mUser.getEmail()).apply();
                Toast.makeText(this, "Please verify your email", Toast.LENGTH_SHORT).show();
                i = new Intent(OrgLoginActivity.this, VerifyEmailActivity.class);
            }
            startActivity(i);
            finish();
        }
        else
        {
            alertDialog.dismiss();
            Toast.makeText(this, "Log in fail", Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The sign-in callback may outlive this screen; its dialog closes with the screen.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    // custom alert message
    private void showMessage(){
        View view = View.inflate(this, R.layout.registration_alert, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.setCancelable(false);
        alertDialog = builder.create();

    }
}
