/*
 * Account screen for a signed-in organisation: it shows the Firebase user's name and email and
 * offers profile, password change, logout and account deletion. Logout confirms, checks
 * connectivity and shows a blocking progress dialog. It then removes this device's mute and unMute
 * entries under notification/ for up to three stored emails, clears local state and returns to
 * MainActivity. Deletion for Google accounts reauthenticates with the stored ID token, removes the
 * Org and workSpace nodes plus those entries, then deletes the Firebase user. The callbacks share
 * alertDialog, which showMessage must create before either chain starts, and device_token, filled
 * asynchronously in onCreate.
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
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.HashMap;
import java.util.Map;

public class ManageAccountActivity extends AppCompatActivity {

    /**
     * Blocking progress dialog built by showMessage; the asynchronous logout and deletion steps
     * dismiss this instance when they finish or fail.
     */
    private AlertDialog alertDialog;
    private FirebaseAuth mAuth;
    private DatabaseReference mRootRef;
    private GoogleApiClient mGoogleApiClient;
    /**
     * This device's Firebase instance ID token, set asynchronously in onCreate. It names the
     * per-device child under each notification mute and unMute node.
     */
    private String device_token;
    /**
     * Google ID token read from preferences in onCreate; non-null makes password change show only
     * a notice and deletion run in place through reauthentication.
     */
    private String googleIdToken;
    private SharedPreferences sharedPreferences;
    private TextView orgNameView;

    /**
     * Last step of deletion. It removes the Firebase Auth user, and on success wipes the ticket
     * slots and session keys, signs out and returns to MainActivity. It does nothing when
     * currentUser is null or email is empty. On failure it only shows a toast; the database nodes
     * removed earlier in the chain are not restored.
     */
    private void deleteAccount(final FirebaseUser currentUser, final String email) {
        //Deleting account from firebase
        if (currentUser != null) {
            if (!TextUtils.isEmpty(email)) {
                currentUser.delete().addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // Dismissed before checking the result so the progress dialog closes on
                        // both success and failure.
                        alertDialog.dismiss();
                        if (task.isSuccessful()) {
                            deleteLocalData();
                            alertDialog.dismiss();
                            signOut();

                            // An empty serveAs matches neither role in MainActivity, so its role
                            // buttons appear again; these keys are overwritten, not removed.
                            sharedPreferences.edit().putString("serveAs", "").apply();
                            sharedPreferences.edit().putString("GoogleIdToken", null).apply();
                            sharedPreferences.edit().putString("registered_email", "").apply();
                            sharedPreferences.edit().putString("mCurrentTicketNo", "0").apply();

                            Toast.makeText(ManageAccountActivity.this, "Account deleted successfully",
                                    Toast.LENGTH_LONG).show();
                            startActivity(new Intent(ManageAccountActivity.this, MainActivity.class));
                            finish();
                        } else {
                            Toast.makeText(ManageAccountActivity.this, "An error occurred",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }
    }

    /**
     * Clears the three cached ticket slots, One, Two and Three. Each holds keys for a ticket, an
     * email, local_part, domain, a message and a checked flag. String values are set to null and
     * flags to the string "false" rather than removed, and each key is written with its own
     * apply().
     */
    private void deleteLocalData() {
        sharedPreferences.edit().putString("mMyTktOne", null).apply();
        sharedPreferences.edit().putString("mEmailOne", null).apply();
        sharedPreferences.edit().putString("local_partOne", null).apply();
        sharedPreferences.edit().putString("domainOne", null).apply();
        sharedPreferences.edit().putString("messageOne", null).apply();
        sharedPreferences.edit().putString("isOneChecked", "false").apply();

        sharedPreferences.edit().putString("mMyTktTwo", null).apply();
        sharedPreferences.edit().putString("mEmailTwo", null).apply();
        sharedPreferences.edit().putString("local_partTwo", null).apply();
        sharedPreferences.edit().putString("domainTwo", null).apply();
        sharedPreferences.edit().putString("messageTwo", null).apply();
        sharedPreferences.edit().putString("isTwoChecked", "false").apply();

        sharedPreferences.edit().putString("mMyTktThree", null).apply();
        sharedPreferences.edit().putString("mEmailThree", null).apply();
        sharedPreferences.edit().putString("local_partThree", null).apply();
        sharedPreferences.edit().putString("domainThree", null).apply();
        sharedPreferences.edit().putString("messageThree", null).apply();
        sharedPreferences.edit().putString("isThreeChecked", "false").apply();
    }

    private void deleteNotificationDatabase() {
        FirebaseUser currentUser = mAuth.getCurrentUser();

        if (currentUser != null) {
            final String email = currentUser.getEmail();

            if (email != null) {
                if (!TextUtils.isEmpty(email)) {
                    //deleting this device's notification entries from firebase
                    final Map deleteData = new HashMap();
                    // Slot emails go into the paths as stored; unlike the Org and workSpace keys,
                    // they do not pass through getSmoothEmail.
                    String emailOne = sharedPreferences.getString("mEmailOne", null);
                    String emailTwo = sharedPreferences.getString("mEmailTwo", null);
                    String emailThree = sharedPreferences.getString("mEmailThree", null);

                    if (emailOne != null) {
                        deleteData.put("notification/" + emailOne +
                                "/unMute/" + device_token + "/", null);
                        deleteData.put("notification/" + emailOne +
                                "/mute/" + device_token + "/", null);
                    }
                    if (emailTwo != null) {
                        deleteData.put("notification/" + emailTwo +
                                "/unMute/" + device_token + "/", null);
                        deleteData.put("notification/" + emailTwo +
                                "/mute/" + device_token + "/", null);
                    }
                    if (emailThree != null) {
                        deleteData.put("notification/" + emailThree +
                                "/unMute/" + device_token + "/", null);
                        deleteData.put("notification/" + emailThree +
                                "/mute/" + device_token + "/", null);
                    }

                    // The whole map is sent as one update, so the entries are removed together, or
                    // the callback receives an error and nothing local is cleared.
                    mRootRef.updateChildren(deleteData, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                            alertDialog.dismiss();
                            if (databaseError == null) {
                                deleteLocalData();
                                signOut();

                                // Logout resets the same session keys as deletion except
                                // registered_email, which is kept.
                                sharedPreferences.edit().putString("serveAs", "").apply();
                                sharedPreferences.edit().putString("GoogleIdToken", null).apply();
                                sharedPreferences.edit().putString("mCurrentTicketNo", "0").apply();

                                startActivity(new Intent(ManageAccountActivity.this, MainActivity.class));
                                finish();
                            } else {
                                Toast.makeText(ManageAccountActivity.this, "An error occurred",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Second step of deletion, run after reauthentication. It removes Org/<key> and
     * workSpace/<key>, where key is the sanitised email, plus this device's notification entries,
     * all in one update. Only if that write succeeds does deleteAccount remove the Auth user; on
     * failure the account stays signed in and the dialog closes.
     */
    private void deleteUserFromDatabase() {
        final FirebaseUser currentUser = mAuth.getCurrentUser();
        if (currentUser != null) {
            final String email = currentUser.getEmail();

            if (email != null) {
                if (!TextUtils.isEmpty(email)) {
                    //deleting workSpace and Org Account from firebase
                    final Map deleteData = new HashMap();
                    deleteData.put("Org/" + getSmoothEmail(currentUser.getEmail()) + "/", null);
                    deleteData.put("workSpace/" + getSmoothEmail(currentUser.getEmail()) + "/", null);

                    String emailOne = sharedPreferences.getString("mEmailOne", null);
                    String emailTwo = sharedPreferences.getString("mEmailTwo", null);
                    String emailThree = sharedPreferences.getString("mEmailThree", null);

                    if (emailOne != null) {
                        deleteData.put("notification/" + emailOne +
                                "/unMute/" + device_token + "/", null);
                        deleteData.put("notification/" + emailOne +
                                "/mute/" + device_token + "/", null);
                    }
                    if (emailTwo != null) {
                        deleteData.put("notification/" + emailTwo +
                                "/unMute/" + device_token + "/", null);
                        deleteData.put("notification/" + emailTwo +
                                "/mute/" + device_token + "/", null);
                    }
                    if (emailThree != null) {
                        deleteData.put("notification/" + emailThree +
                                "/unMute/" + device_token + "/", null);
                        deleteData.put("notification/" + emailThree +
                                "/mute/" + device_token + "/", null);
                    }

                    // The captured currentUser and email are handed on so deleteAccount acts on
                    // the same user that was reauthenticated.
                    mRootRef.updateChildren(deleteData, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                            if (databaseError == null) {
                                deleteAccount(currentUser, email);
                            } else {
                                alertDialog.dismiss();
                                Toast.makeText(ManageAccountActivity.this, "An error occurred, please check internet connection",
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            }
        }
    }

    private String getSmoothEmail(String email) {
        return email.replace(".", "dot")
                .replace("#", "hash")
                .replace("$", "dollar")
                .replace("/", "fSlash")
                .replace("[", "lBracket")
                .replace("]", "rBracket");
    }

    /**
     * Reports whether an active network is connected or still connecting. Returns false when the
     * connectivity service or the active network info is null.
     */
    private boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = null;
        if (cm != null) {
            netInfo = cm.getActiveNetworkInfo();
        }
        // Connecting counts as online; this check only gates the start of logout and deletion, and
        // the later callbacks still report their own failures.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Reauthenticates with the Google credential before any deletion, since Firebase can refuse to
     * delete a user without a recent sign-in. Success continues to deleteUserFromDatabase; failure
     * closes the progress dialog and shows a toast.
     */
    private void requestReAuth(FirebaseUser currentUser, AuthCredential credential) {
        currentUser.reauthenticate(credential).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    deleteUserFromDatabase();
                } else {
                    alertDialog.dismiss();
                    Toast.makeText(ManageAccountActivity.this, "Can't delete account, please check password",
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Creates, but does not show, the non-cancelable progress dialog from the registration_alert
     * layout, and stores it in alertDialog. Callers show it. Being non-cancelable, it stays up
     * until a callback dismisses it. Each call replaces the previous instance.
     */
    private void showMessage() {
        View registrationAlert = View.inflate(this, R.layout.registration_alert, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(registrationAlert);
        builder.setCancelable(false);
        alertDialog = builder.create();
    }

    /**
     * Google-based accounts get only this notice, with an OK button that just closes it, instead
     * of the password change screen.
     */
    private void showPasswordChangeMessage() {
        View alertLayout = View.inflate(this,
                R.layout.positive_btn_alert_layout, null);
        TextView alertMsgTv = alertLayout.findViewById(R.id.positive_alert_tv_id);
        alertMsgTv.setText(R.string.change_password_for_google);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(alertLayout);
        builder.setPositiveButton("OK", null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Signs out of Firebase and of the Google sign-in client held by mGoogleApiClient. The empty
     * callback ignores the result, and any exception is swallowed so the caller's cleanup and
     * navigation still run.
     */
    private void signOut() {
        try {
            mAuth.signOut();

            Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                    new ResultCallback<Status>() {
                        @Override
                        public void onResult(@NonNull Status status) {
                        }
                    });
        } catch (Exception ignored){}
    }

    /**
     * Default back handling finishes this screen; CallActivity is then started explicitly so back
     * leads there.
     */
    public void onBackPressed() {
        super.onBackPressed();
        startActivity(new Intent(ManageAccountActivity.this, CallActivity.class));
        finish();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_account);

        orgNameView = findViewById(R.id.manage_acc_org_name_tv_id);
        TextView orgEmail = findViewById(R.id.manage_acc_org_email_tv_id);
        TextView profileBtn = findViewById(R.id.manage_acc_profile_btn_id);
        TextView changePass = findViewById(R.id.manage_acc_change_password_btn_id);
        TextView accLogout = findViewById(R.id.manage_acc_logout_btn_id);
        TextView deleteAcc = findViewById(R.id.manage_acc_delete_btn_id);

        mAuth = FirebaseAuth.getInstance();
        FirebaseUser currentUser = mAuth.getCurrentUser();

        // Passing the activity scopes the listener to its lifecycle; until onSuccess runs,
        // device_token stays null.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(ManageAccountActivity.this, new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        device_token = instanceIdResult.getToken();
                    }
                });

        mRootRef = FirebaseDatabase.getInstance().getReference();

        // With no signed-in user, the name and email views keep their layout text.
        if (currentUser != null) {
            orgNameView.setText(currentUser.getDisplayName());
            orgEmail.setText(currentUser.getEmail());
        }

        sharedPreferences = getSharedPreferences("com.quanetix.free", Context.MODE_PRIVATE);
        // Read once here; its null or non-null state decides the password-change and delete
        // branches below.
        googleIdToken = sharedPreferences.getString("GoogleIdToken", null);
        // These options request an ID token for the web client id plus the email; they configure
        // mGoogleApiClient, which signOut uses.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        // enableAutoManage connects and disconnects the client with this activity's lifecycle; a
        // connection failure only shows a toast.
        mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                .enableAutoManage(this, new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                        Toast.makeText(ManageAccountActivity.this, "You got an error",
                                Toast.LENGTH_LONG).show();
                    }
                })
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        profileBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(ManageAccountActivity.this, OrgProfileActivity.class));
            }
        });

        changePass.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (googleIdToken != null) {
                    showPasswordChangeMessage();
                } else {
                    startActivity(new Intent(ManageAccountActivity.this, ChangePasswordActivity.class));
                }
            }
        });

        // Both API branches show the same confirmation and run the same logout; on API 21+ the
        // dialog just adds the Material alert theme.
        accLogout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    new android.support.v7.app.AlertDialog.Builder(ManageAccountActivity.this, android.R.style.Theme_Material_Dialog_Alert)
                            .setTitle("Are you sure?")
                            .setMessage("Do you want to log out?")
                            .setIcon(android.R.drawable.stat_sys_warning)
                            .setPositiveButton("yes", new DialogInterface.OnClickListener()  {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (isOnline()) {
                                        // The progress dialog must exist before
                                        // deleteNotificationDatabase runs, because its callback
                                        // dismisses alertDialog.
                                        showMessage();
                                        alertDialog.show();
                                        deleteNotificationDatabase();
                                    } else {
                                        Toast.makeText(ManageAccountActivity.this, "No internet connection",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            })
                            .setNegativeButton("no", null).show();
                } else {
                    new android.support.v7.app.AlertDialog.Builder(ManageAccountActivity.this)
                            .setTitle("Are you sure?")
                            .setMessage("Do you want to log out?")
                            .setIcon(android.R.drawable.stat_sys_warning)
                            .setPositiveButton("yes", new DialogInterface.OnClickListener()  {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (isOnline()) {
                                        showMessage();
                                        alertDialog.show();

                                        deleteNotificationDatabase();
                                    } else {
                                        Toast.makeText(ManageAccountActivity.this, "No internet connection",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            })
                            .setNegativeButton("no", null).show();
                }
            }
        });

        // Google accounts confirm here and are deleted in place through reauthentication; other
        // accounts are sent to AccountDeleteActivity and this screen finishes.
        deleteAcc.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (googleIdToken != null) {
                    View customAlert = View.inflate(ManageAccountActivity.this,
                            R.layout.custom_alert_layout, null);
                    TextView message = customAlert.findViewById(R.id.org_msg_sent_tv_id);
                    AlertDialog.Builder builder = new AlertDialog.Builder(ManageAccountActivity.this);
                    builder.setView(customAlert);
                    message.setText(R.string.delete_account_msg);
                    builder.setTitle("Are you sure?");
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (isOnline()) {
                                FirebaseUser currentUser = mAuth.getCurrentUser();
                                if (currentUser != null) {
                                    String email = currentUser.getEmail();
                                    // With no email, the progress dialog is never shown and
                                    // nothing further happens.
                                    if (!TextUtils.isEmpty(email)) {
                                        showMessage();
                                        alertDialog.show();

                                        // The credential is built from the stored ID token alone,
                                        // with no access token.
                                        AuthCredential credential = GoogleAuthProvider.getCredential(
                                                googleIdToken, null);
                                        requestReAuth(currentUser, credential);
                                    }
                                }
                            } else {
                                Toast.makeText(ManageAccountActivity.this,
                                        "No internet connection", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    builder.setNegativeButton("No", null);
                    AlertDialog myAlert = builder.create();
                    myAlert.show();
                } else {
                    startActivity(new Intent(ManageAccountActivity.this, AccountDeleteActivity.class));
                    finish();
                }
            }
        });
    }

    /**
     * Refreshes the display name each time the screen returns to the foreground, e.g. after
     * OrgProfileActivity opened from the profile button. mAuth is already set because onCreate
     * runs first.
     */
    @Override
    protected void onResume() {
        super.onResume();

        FirebaseUser currentUser = mAuth.getCurrentUser();

        if (currentUser != null) {
            orgNameView.setText(currentUser.getDisplayName());
        }
    }
}
