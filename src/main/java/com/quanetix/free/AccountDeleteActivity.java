/*
 * Lets the signed-in user permanently delete their account after confirming with the current
 * password, and can also send a password-reset email from the same screen. Deletion runs as a
 * chain of asynchronous steps. reAuthenticate checks the password with Firebase Auth,
 * deleteUserFromDatabase then removes the user's database nodes in one multi-path update, and
 * deleteAccount deletes the Auth user and resets stored preferences. The progress dialog held in
 * alertDialog is built by showMessage and shown before the chain starts; every failure callback
 * dismisses it, as does the final step. The device token fetched at startup and up to three emails
 * kept in shared preferences decide which notification entries are removed.
 */
package com.quanetix.free;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.HashMap;
import java.util.Map;

public class AccountDeleteActivity extends AppCompatActivity {

    private TextInputEditText passwordTx;
    private FirebaseAuth mAuth;
    private DatabaseReference mRootRef;
    /**
     * Instance ID token of this device. It is filled in asynchronously by onCreate and stays null
     * until that call succeeds. deleteUserFromDatabase uses it as the key of this device's entries
     * under the notification paths.
     */
    private String device_token;
    private SharedPreferences sharedPreferences;
    /**
     * Non-cancelable progress dialog. Each call to showMessage replaces it, so showMessage must
     * run before any show or dismiss call on it.
     */
    private AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_delete);

        passwordTx = findViewById(R.id.delete_acc_password_tx_id);
        Button deleteBtn = findViewById(R.id.delete_acc_delete_btn_id);
        TextView forgotPassBtn = findViewById(R.id.delete_acc_forgot_pass_btn_id);

        mAuth = FirebaseAuth.getInstance();
        mRootRef = FirebaseDatabase.getInstance().getReference();

        // The token arrives later through a listener scoped to this activity, so the Task API
        // drops the listener when the activity stops.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                device_token = instanceIdResult.getToken();
            }
        });
        // CallActivity reads the same preference file, so the mCurrentTicketNo value reset in
        // deleteAccount is the one that screen counts from.
        sharedPreferences = getSharedPreferences("com.quanetix.free",MODE_PRIVATE);

        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed, so a password made only of spaces counts as empty and shows
                // the prompt toast instead of the dialog.
                final String password = passwordTx.getText().toString().trim();
                if(!TextUtils.isEmpty(password)){
                    android.support.v7.app.AlertDialog.Builder builder;
                    // The Material dialog theme exists only from Lollipop on, so older devices use
                    // the builder's default theme.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder = new android.support.v7.app.AlertDialog.Builder(AccountDeleteActivity.this, android.R.style.Theme_Material_Dialog_Alert);
                    } else {
                        builder = new android.support.v7.app.AlertDialog.Builder(AccountDeleteActivity.this);
                    }
                    builder.setTitle("Are you sure?")
                            .setMessage("Do you want to permanently delete your Free! account?")
                            .setIcon(android.R.drawable.stat_sys_warning)
                            .setPositiveButton("yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Connectivity is checked only after the user confirms. When
                                    // offline, only the toast appears and the deletion chain does
                                    // not start.
                                    if(isOnline()){
                                        // showMessage creates alertDialog, so it has to run before
                                        // the show call on the next line.
                                        showMessage();
                                        alertDialog.show();
                                        // Firebase refuses to delete a user without a recent
                                        // sign-in, so the password is verified first; every later
                                        // step starts from this call's callback.
                                        reAuthenticate(password);
                                    }else {
                                        Toast.makeText(AccountDeleteActivity.this,"No internet connection",Toast.LENGTH_LONG).show();
                                    }
                                }
                            })
                            .setNegativeButton("no", null).show();
                }else {
                    Toast.makeText(AccountDeleteActivity.this,"Please enter current password",Toast.LENGTH_LONG).show();
                }
            }
        });

        forgotPassBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no signed-in user, or a user whose email is empty, the tap does nothing.
                FirebaseUser currentUser = mAuth.getCurrentUser();
                if(currentUser != null){
                    final String email = currentUser.getEmail();
                    if(!TextUtils.isEmpty(email)){
                        final View dialogView = View.inflate(AccountDeleteActivity.this,R.layout.custom_alert_layout,null);
                        TextView msgTv = dialogView.findViewById(R.id.org_msg_sent_tv_id);
                        final AlertDialog.Builder builder = new AlertDialog.Builder(AccountDeleteActivity.this);
                        builder.setView(dialogView);
                        // The dialog text is the reset string resource followed by a space and the
                        // account email.
                        msgTv.setText(R.string.password_reset_email_has_been_sent_to);
                        msgTv.append(" " + email);
                        builder.setTitle("Are you sure?");
                        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(isOnline()){
                                    showMessage();
                                    alertDialog.show();
                                    mAuth.sendPasswordResetEmail(email).addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            // Dismissed before the result is checked, so the
                                            // progress dialog closes on both success and failure.
                                            alertDialog.dismiss();
                                            if(task.isSuccessful()){
                                                Toast.makeText(AccountDeleteActivity.this,"Password reset email sent",Toast.LENGTH_SHORT).show();
                                            }else {
                                                Toast.makeText(AccountDeleteActivity.this,"Error in sending password reset email",Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                }else {
                                    Toast.makeText(AccountDeleteActivity.this,"No internet connection",Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        builder.setNegativeButton("No", null);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the normal back handling finishes this screen, ManageAccountActivity is opened
        // explicitly, so back always leads there whatever sits below in the task.
        startActivity(new Intent(this,ManageAccountActivity.class));
        finish();
    }

    /**
     * Builds an email/password credential from the signed-in user's email and the typed password,
     * then re-authenticates. Success continues to deleteUserFromDatabase; failure closes the
     * progress dialog and asks the user to check the password. With no user or no email, the
     * method returns without starting any request.
     */
    private void reAuthenticate(String password){
        final FirebaseUser currentUser = mAuth.getCurrentUser();
        if(currentUser != null){
            final String email = currentUser.getEmail();
            if(email != null && !TextUtils.isEmpty(email)){
                AuthCredential credential = EmailAuthProvider.getCredential(email,password);
                currentUser.reauthenticate(credential).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if(task.isSuccessful()){
                            deleteUserFromDatabase();
                        }else {
                            alertDialog.dismiss();
                            Toast.makeText(AccountDeleteActivity.this,"Can't delete account, please check password",Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns true only when an active network exists and is connected or connecting. A missing
     * ConnectivityManager counts as offline.
     */
    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        if (cm != null){
            networkInfo = cm.getActiveNetworkInfo();
        }

        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Removes the user's database data before the Auth account, while the user is still signed in.
     * The Auth user is deleted only when this update reports no error. As in reAuthenticate, a
     * missing user or email means nothing is sent.
     */
    private void deleteUserFromDatabase(){
        final FirebaseUser currentUser = mAuth.getCurrentUser();
        if(currentUser != null){
            final String email = currentUser.getEmail();
            if(email != null && !TextUtils.isEmpty(email)){
                Map<String,Object> accountDeleteMap = new HashMap<>(); //<-used for multiPath update
                accountDeleteMap.put("Org/"+getSmoothEmail(currentUser.getEmail())+"/",null);
                accountDeleteMap.put("workSpace/"+ getSmoothEmail(currentUser.getEmail()) + "/",null);

                // Each of these three stored emails that is present adds this device's entries
                // under both unMute and mute. An absent email adds nothing, so zero to six
                // notification paths join the two account paths.
                String emailOne = sharedPreferences.getString("mEmailOne",null);
                String emailTwo = sharedPreferences.getString("mEmailTwo",null);
                String emailThree = sharedPreferences.getString("mEmailThree",null);

                if(emailOne != null){
                    accountDeleteMap.put("notification/"+ emailOne + "/unMute/" +device_token+"/",null);
                    accountDeleteMap.put("notification/"+ emailOne + "/mute/" +device_token+"/",null);
                }
                if(emailTwo != null){
                    accountDeleteMap.put("notification/"+ emailTwo+ "/unMute/" +device_token+"/",null);
                    accountDeleteMap.put("notification/"+ emailTwo+ "/mute/" +device_token+"/",null);
                }
                if(emailThree != null){
                    accountDeleteMap.put("notification/"+ emailThree+ "/unMute/" +device_token+"/",null);
                    accountDeleteMap.put("notification/"+ emailThree + "/mute/" +device_token+"/",null);
                }

                // All paths go to the database in one updateChildren call, which applies them
                // together. A failure therefore leaves every node in place and stops the chain
                // before the account is deleted.
                mRootRef.updateChildren(accountDeleteMap, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                        if(databaseError == null){
                            deleteAccount(currentUser,email);
                        }else {
                            alertDialog.dismiss();
                            Toast.makeText(AccountDeleteActivity.this,"An error occurred", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }
    }

    /**
     * Deletes the Auth user. On success it signs out, clears the stored role, token and email,
     * resets the ticket counter and opens MainActivity. The guard repeats the caller's checks
     * because it runs after an asynchronous step.
     */
    private void deleteAccount(FirebaseUser user,String email){
        if(user != null && !TextUtils.isEmpty(email)){
            user.delete().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    alertDialog.dismiss();
                    if(task.isSuccessful()){
                        alertDialog.dismiss();
                        mAuth.signOut();
                        // Each key is written with its own editor and apply. serveAs and
                        // registered_email become empty strings, while GoogleIdToken is set to
                        // null.
                        sharedPreferences.edit().putString("serveAs","").apply();
                        sharedPreferences.edit().putString("GoogleIdToken",null).apply();
                        sharedPreferences.edit().putString("registered_email","").apply();
                        // Storing "0" makes CallActivity show ticket 0 and write 1 on its next
                        // call.
                        sharedPreferences.edit().putString("mCurrentTicketNo","0").apply();

                        Toast.makeText(AccountDeleteActivity.this,"Account deleted successfully", Toast.LENGTH_LONG).show();
                        startActivity(new Intent(AccountDeleteActivity.this, MainActivity.class));
                        finish();
                    }else {
                        Toast.makeText(AccountDeleteActivity.this,"An error occurred", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    // Replaces characters that Firebase keys cannot contain
    private String getSmoothEmail(String email) {
        return email.replace(".", "dot").replace("#", "hash").replace("$", "dollar").replace("/", "fSlash")
                .replace("[", "lBracket").replace("]", "rBracket");
    }

    /**
     * Builds a non-cancelable dialog from the registration_alert layout without showing it, and
     * stores it in alertDialog, replacing any earlier one. Callers show it themselves.
     */
    private void showMessage(){
        View preDialogView = View.inflate(this, R.layout.registration_alert,null);
        AlertDialog.Builder preBuilder = new AlertDialog.Builder(this);
        preBuilder.setView(preDialogView);
        preBuilder.setCancelable(false);
        alertDialog = preBuilder.create();
    }
}
