/*
 * Shows the tabbed home screen for a signed-in user, runs its toolbar menu and handles the switch
 * into org mode. onCreate sets up Firebase references to the Users and notification nodes, fetches
 * this device's instance-ID token into device_token, and opens the shared preferences file the
 * switch depends on. Choosing org mode while online goes straight to OrgAccountActivity when the
 * current user has an email. A user without one first goes through a chain: show a blocking
 * dialog, remove this device from the notification entries of up to three stored emails, delete
 * the user's Users node, clear the local booking slots, delete the Firebase account, then open
 * OrgAccountActivity. Each step starts only after the previous one succeeds, and a failure
 * dismisses the dialog and shows a toast.
 */
package com.quanetix.free;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.HashMap;
import java.util.Map;

public class UserActivity extends AppCompatActivity {

    /**
     * Opened in onCreate, and every helper below reads or writes it, so none of them may run
     * before onCreate.
     */
    private SharedPreferences sharedPreferences;
    private FirebaseAuth mAuth;
    /**
     * References to the top-level Users and notification children of the realtime database.
     */
    private DatabaseReference mUserDatabase, mNotificationDatabase;
    /**
     * Filled asynchronously by the instance-ID success listener in onCreate, and null until that
     * callback has run.
     */
    private String device_token;
    /**
     * Built by showMessage, and every completion path of the deletion chain dismisses it.
     */
    private AlertDialog alertDialog;


    //DELETE DATA FROM LOCAL STORAGE----------
    private void deleteLocalData() {

        // Clears the three booking slots One, Two and Three. The ticket, email, local_part, domain
        // and message keys are set to null, and each checked flag is set to the string "false"
        // rather than removed. Each edit is committed separately with apply().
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

    /**
     * Last step of the org-mode chain, so it runs only after the user's database node and local
     * slots are gone. The dialog is dismissed before the outcome is checked.
     */
    private void deleteUser(final FirebaseUser user) {
        user.delete()
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        alertDialog.dismiss();
                        // A failed account deletion is reported and, like the earlier steps, leaves
                        // isLogOut as "false" and the user on this screen.
                        if (!task.isSuccessful() && task.getException() != null) {
                            // Rethrowing sends any exception type into the single catch, which
                            // shows a toast and returns before the preference is cleared and
                            // navigation happens.
                            try {
                                throw task.getException();
                            } catch (Exception e) {
                                Toast.makeText(UserActivity.this, "An error occurred", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                        //REMOVING LOGOUT KEY FROM SHARED PREFERENCE
                        sharedPreferences.edit().putString("isLogOut", null).apply();
                        // On success the user moves on to org registration, and this activity
                        // finishes.
                        orgRegisterIntent();
                    }
                });
    }
    /**
     * Starts the deletion chain. isLogOut is set to "false" before any server work, and only
     * deleteUser clears it to null once the account is gone.
     */
    private void deleteUserDatabase(final FirebaseUser user) {
        //PUTTING A KEY TO MARK THE DELETION IN PROGRESS
        sharedPreferences.edit().putString("isLogOut", "false").apply();

        // A slot's email is null when no ticket is stored in it, which is the state
        // deleteLocalData leaves behind.
        final String mEmailOne = sharedPreferences.getString("mEmailOne", null);
        final String mEmailTwo = sharedPreferences.getString("mEmailTwo", null);
        final String mEmailThree = sharedPreferences.getString("mEmailThree", null);

        //IF TICKETS ARE BOOKED
        //REMOVING THIS DEVICE FROM THE NOTIFICATION ENTRIES OF THE USER
        Map<String, Object> updNot = new HashMap<>();

        // For a stored email E, the paths E/unMute/<token>/ and E/mute/<token>/ are mapped to
        // null, which updateChildren treats as deletes. Both entries for this device are removed
        // in one multi-path write, and with no stored emails the map stays empty.
        if (mEmailOne != null){
            updNot.put(mEmailOne + "/unMute/" + device_token + "/", null);
            updNot.put(mEmailOne + "/mute/" + device_token + "/", null);
        }
        if (mEmailTwo != null){
            updNot.put(mEmailTwo + "/unMute/" + device_token + "/", null);
            updNot.put(mEmailTwo + "/mute/" + device_token + "/", null);
        }
        if (mEmailThree != null){
            updNot.put(mEmailThree + "/unMute/" + device_token + "/", null);
            updNot.put(mEmailThree + "/mute/" + device_token + "/", null);
        }
        // The user's node is removed only when the notification update succeeds. The serveAs and
        // hasInfo prefs are written before that removal starts.
        mNotificationDatabase.updateChildren(updNot, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {

                if (databaseError == null) {
                    //SAVING USERS MODE AND STATUS IN SHARED PREFERENCE
                    sharedPreferences.edit().putString("serveAs", "org").apply();
                    sharedPreferences.edit().putString("hasInfo", null).apply();

                    mUserDatabase.child(user.getUid()).removeValue()
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    // Local slots are wiped only after the server node is removed,
                                    // and deleting the account comes last.
                                    if (task.isSuccessful()) {

                                        deleteLocalData();
                                        //DELETING USER AND SIGNING HIM OUT
                                        deleteUser(user);

                                    }else {
                                        alertDialog.dismiss();
                                        Toast.makeText(UserActivity.this, "An error occurred", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                }else{
                    alertDialog.dismiss();
                    Toast.makeText(UserActivity.this, "An error occurred", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    /**
     * True for an active network that is connected or connecting. A missing ConnectivityManager or
     * no active network gives false. This checks only the device link, not whether Firebase can be
     * reached.
     */
    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = (cm != null) ? cm.getActiveNetworkInfo() : null;
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }
    /**
     * showMessage must build the dialog before show(), and the dialog must be showing before the
     * chain starts, because every callback in the chain dismisses it.
     */
    private void makeSignOut(FirebaseUser user) {

        showMessage();
        alertDialog.show();
        deleteUserDatabase(user);
    }
    /**
     * Marks org mode in the prefs and replaces this screen with OrgAccountActivity, and finish()
     * keeps the user screen off the back stack. Both the direct path and the end of the deletion
     * chain end here.
     */
    private void orgRegisterIntent() {

        //USE TO PUT DATA IN LOCAL STORAGE
        sharedPreferences.edit().putString("serveAs", "org").apply();
        sharedPreferences.edit().putString("hasInfo", null).apply();

        Intent org = new Intent(UserActivity.this, OrgAccountActivity.class);
        startActivity(org);
        finish();
    }
    private void share() {

        // Sends a plain-text share through the system chooser. Any exception is caught and nothing
        // is shown to the user.
        try {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_SUBJECT, "Free!");
            //-----------WITH PLAY STORE LINK ADDED-----------
            String shareBody = "\nAn amazing app that lets you jump the boring queues and saves your precious time! Grab the 'Free!' app from play store.\nPsst! it's totally free.\n\n";
            shareBody = shareBody + "https://play.google.com/store/apps/details?id=com.quanetix.free";
            i.putExtra(Intent.EXTRA_TEXT, shareBody);
            startActivity(Intent.createChooser(i, "Share Via"));
        } catch (Exception e) {
        }
    }
    //BUILDS THE NON-CANCELABLE PROGRESS DIALOG
    private void showMessage() {

        AlertDialog.Builder builder;

        // Each call creates a new dialog and replaces alertDialog, so show and dismiss act on the
        // one built by the latest call.
        View viewAlert = View.inflate(this, R.layout.registration_alert, null);
        builder = new AlertDialog.Builder(this);
        builder.setView(viewAlert);
        builder.setCancelable(false);

        alertDialog = builder.create();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
        Toolbar toolbar = findViewById(R.id.user_home_toolbar_id);
        ViewPager viewPager = findViewById(R.id.user_tab_pager_id);
        TabLayout tabLayout = findViewById(R.id.user_tab_lyt_id);

        //FIREBASE
        mAuth = FirebaseAuth.getInstance();
        // Both references point at fixed top-level children and are reused by the deletion chain.
        mUserDatabase = FirebaseDatabase.getInstance().getReference().child("Users");
        mNotificationDatabase = FirebaseDatabase.getInstance().getReference().child("notification");

        //NOTIFICATION
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
            // The listener is tied to this activity, so it is dropped if the activity stops before
            // the token arrives.
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                device_token = instanceIdResult.getToken();
            }
        });

        //SHARED PREFERENCE
        sharedPreferences = getSharedPreferences("com.quanetix.free", MODE_PRIVATE);

        // The pager's pages come from SectionsPagerAdapter, and the tab layout mirrors those
        // pages.
        setSupportActionBar(toolbar);
        viewPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));
        tabLayout.setupWithViewPager(viewPager);
    }

    //**--------OVERRIDE METHOD FOR MENU(TOOL BAR BUTTON) STARTS

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.user_main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true, and unknown ids go to the superclass.
        switch (item.getItemId()) {

            case R.id.user_menu_profile_id:
                Intent profile = new Intent(UserActivity.this, UserProfileActivity.class);
                startActivity(profile);
                return true;

            case R.id.user_menu_faq_btn_id:
                Intent faq = new Intent(UserActivity.this, FAQActivity.class);
                startActivity(faq);
                return true;

            case R.id.user_menu_feedback_btn_id:
                Intent feedback = new Intent(UserActivity.this, FeedbackActivity.class);
                startActivity(feedback);
                return true;

            case R.id.user_menu_serve_as_org_id:

                android.support.v7.app.AlertDialog.Builder builder;
                // On Lollipop and later the platform Material alert theme is applied, and older
                // versions use the default dialog theme.
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    builder = new android.support.v7.app.AlertDialog.Builder(UserActivity.this, android.R.style.Theme_Material_Dialog_Alert);
                } else {
                    builder = new android.support.v7.app.AlertDialog.Builder(UserActivity.this);
                }

                builder.setTitle("Are you sure?")
                        .setMessage("Do you want to run in Org MODE?")
                        .setIcon(android.R.drawable.stat_sys_warning)
                        .setPositiveButton("yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Both branches need a network. A user with a non-empty email goes
                                // straight to org registration, while one without an email has
                                // their data and account deleted first. A null current user does
                                // nothing.
                                if (isOnline()){

                                    mAuth = FirebaseAuth.getInstance();
                                    //CURRENT USER
                                    FirebaseUser user = mAuth.getCurrentUser();
                                    if (user != null){
                                        if (user.getEmail() != null && !user.getEmail().isEmpty()){
                                            orgRegisterIntent();
                                        }else {
                                            makeSignOut(user);
                                        }
                                    }

                                }else{

                                    Toast.makeText(UserActivity.this, "No internet connection", Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                        .setNegativeButton("no", null)
                        .show();
                return true;

            case R.id.user_menu_share_btn_id:
                share();
                return true;

            case R.id.user_menu_about_id:
                Intent about = new Intent(UserActivity.this, About.class);
                startActivity(about);
                return true;

            case R.id.user_menu_app_minimize_id:
                // Sends the whole task to the background without finishing this activity.
                moveTaskToBack(true);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    //**--------OVERRIDE METHOD FOR MENU(TOOL BAR BUTTON) END

    @Override
    protected void onResume() {
        super.onResume();

        //TO CANCEL NOTIFICATION
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Clears all of this app's notifications each time the screen comes to the foreground.
        if (notificationManager != null){
            notificationManager.cancelAll();
        }
    }
}
