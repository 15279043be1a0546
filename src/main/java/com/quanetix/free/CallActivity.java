/*
 * Runs the calling screen for the signed-in account. It shows the current ticket number, and each
 * tap of the call button writes the next number and a server timestamp to the account's workSpace
 * node. The current number lives in shared preferences under mCurrentTicketNo and is read again
 * before every call. The write therefore always sends the stored value plus one, and the stored
 * value advances only after the write succeeds. onStart requires a verified email and an Org node
 * with data, and otherwise sends the user to sign in or to the info screen. The options menu
 * switches to user mode, opens other screens, or shares an app link or the account id.
 */
package com.quanetix.free;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

public class CallActivity extends AppCompatActivity {
    private TextView currentTktNoView;
    private FirebaseAuth mAuth;
    private Button callNextPatBtn;
    /**
     * Working copies of the stored counter. onCreate and every callNext overwrite both from
     * preferences, so the stored string decides which number is called.
     */
    private Long mCurrentTicketNo = 0L;
    private Long mNextTicketNo = 1L;
    private String mEmail;
    /**
     * Root of the workSpace nodes. callNext writes under the child keyed by the encoded email.
     */
    private DatabaseReference mWorkSpaceReference;
    private ProgressBar progressBar;
    private DatabaseReference mOrgDatabaseReference;
    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);

        currentTktNoView = findViewById(R.id.call_current_no_lbl_id);
        callNextPatBtn = findViewById(R.id.call_next_btn_id);
        Button sendMessageBtn = findViewById(R.id.call_send_not_btn_id);
        progressBar = findViewById(R.id.call_progress_bar_id);
        sharedPreferences = getSharedPreferences("com.quanetix.free",MODE_PRIVATE);

        mWorkSpaceReference = FirebaseDatabase.getInstance().getReference().child("workSpace");
        mOrgDatabaseReference = FirebaseDatabase.getInstance().getReference().child("Org");
        mAuth = FirebaseAuth.getInstance();
        // The email is read once here; if no user is signed in at creation, mEmail stays null for
        // the life of this screen.
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if(currentUser != null){
            mEmail = currentUser.getEmail();
        }

        // The empty default makes Long.valueOf throw NumberFormatException on a first run, as does
        // any non-numeric value. Either case resets the counter to 0, with 1 called next.
        try {
            mCurrentTicketNo = Long.valueOf(sharedPreferences.getString("mCurrentTicketNo",""));
            mNextTicketNo = mCurrentTicketNo + 1L;
        }catch (Exception e){
            mCurrentTicketNo = 0L;
            mNextTicketNo = 1L;
        }

        // The text shrinks as the number gets longer: 100 to 999 uses size 40, 1000 to 9999 size
        // 35, and 10000 or more size 30. Below 100 the layout's own size stays.
        if(mCurrentTicketNo > 99 && mCurrentTicketNo < 1000){
            currentTktNoView.setTextSize(40);
        }
        if(mCurrentTicketNo < 10000 && mCurrentTicketNo > 999) {
            currentTktNoView.setTextSize(35);
        }
        if(mCurrentTicketNo >= 10000) {
            currentTktNoView.setTextSize(30);
        }
        currentTktNoView.setText(String.valueOf(mCurrentTicketNo));

        callNextPatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isOnline()){
                    // A null email makes the tap do nothing, while an empty one asks the user to
                    // sign in again.
                    if(mEmail != null){
                        if(!mEmail.isEmpty()){
                            progressBar.setVisibility(View.VISIBLE);
                            // The button stays disabled until callNext's completion callback, so a
                            // second write cannot start while one is pending.
                            callNextPatBtn.setEnabled(false);
                            callNext();
                        }else {
                            Toast.makeText(CallActivity.this,"An error occurred, please sign in again",Toast.LENGTH_LONG).show();
                        }
                    }else {
                        return;
                    }
                }else {
                    Toast.makeText(CallActivity.this,"No internet connection",Toast.LENGTH_SHORT).show();
                }
            }
        });

        sendMessageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CallActivity.this,MessageActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Reads the stored number again so that any value stored since creation is picked up, such as
     * "0" after account deletion. The written value is the stored value plus one; for example,
     * stored "41" writes "42".
     */
    private void callNext() {
        try {
            mCurrentTicketNo = Long.valueOf(sharedPreferences.getString("mCurrentTicketNo",""));
            mNextTicketNo = mCurrentTicketNo + 1L;
        }catch (Exception e){
            mCurrentTicketNo = 0L;
            mNextTicketNo = 1L;
        }

        Map<String, Object> changeNumberMap = new HashMap<>();
        // The ticket is written as a string, and lastUpdate takes the database server's time, not
        // the device clock.
        changeNumberMap.put("currentTicket", mNextTicketNo.toString());
        changeNumberMap.put("lastUpdate", ServerValue.TIMESTAMP);
        // updateChildren changes only these two keys and keeps any other children of the account's
        // workSpace node.
        mWorkSpaceReference.child(getSmoothEmail(mEmail)).updateChildren(changeNumberMap, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                if(databaseError != null){
                    Toast.makeText(CallActivity.this,"An error occurred, please try again",Toast.LENGTH_LONG).show();
                }else {
                    Toast.makeText(CallActivity.this,"Called",Toast.LENGTH_SHORT).show();
                    // The shown number is the value read at the start of callNext plus one, which
                    // matches what was written, and only then is it stored. A failed write leaves
                    // the stored counter unchanged, so the next tap sends the same number again.
                    Long number = mCurrentTicketNo + 1L;
                    if(number > 99 && number < 1000){
                        currentTktNoView.setTextSize(40);
                    }
                    if(number < 10000 && number > 999) {
                        currentTktNoView.setTextSize(35);
                    }
                    if(number >= 10000) {
                        currentTktNoView.setTextSize(30);
                    }

                    currentTktNoView.setText(String.valueOf(number));
                    sharedPreferences.edit().putString("mCurrentTicketNo",number.toString()).apply();
                }
                // Runs on both success and failure, so the button is re-enabled and the progress
                // bar hidden either way.
                callNextPatBtn.setEnabled(true);
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
    }

    // Replaces characters that Firebase keys cannot contain
    private String getSmoothEmail(String email) {
        // Same encoding as in AccountDeleteActivity, so both screens address the same workSpace
        // and Org keys.
        return email.replace(".", "dot").replace("#", "hash").replace("$", "dollar").replace("/", "fSlash")
                .replace("[", "lBracket").replace("]", "rBracket");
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.org_main_menu,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.org_menu_change_ticket_number_id:
                // Finishing here means that when this screen is next created, onCreate reads the
                // counter from preferences again.
                startActivity(new Intent(this,ChangeTicket.class));
                finish();
                return true;

            case R.id.org_menu_serve_as_user_id:
                AlertDialog.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
                } else {
                    builder = new AlertDialog.Builder(this);
                }
                builder.setTitle("Are you sure?")
                        .setMessage("Do you want to run in User MODE?")
                        .setIcon(android.R.drawable.stat_sys_warning)
                        .setPositiveButton("yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // serveAs records the chosen mode before UserActivity opens;
                                // AccountDeleteActivity sets it back to an empty string.
                                sharedPreferences.edit().putString("serveAs","user").apply();
                                startActivity(new Intent(CallActivity.this,UserActivity.class));
                                finish();
                            }
                        })
                        .setNegativeButton("no", null).show();
                return true;

            case R.id.org_menu_about_id:
                startActivity(new Intent(this,About.class));
                return true;

            case R.id.org_menu_feedback_btn_id:
                startActivity(new Intent(this,FeedbackActivity.class));
                return true;

            case R.id.org_menu_share_id_id:
                shareId();
                return true;

            case R.id.org_menu_share_btn_id:
                // Only the app-link share checks connectivity; the id share below works offline.
                if(isOnline()){
                    share();
                }else {
                    Toast.makeText(this,"No internet connection",Toast.LENGTH_SHORT).show();
                }
                return true;

            case R.id.org_menu_manage_acc_id:
                startActivity(new Intent(this,ManageAccountActivity.class));
                finish();
                return true;

            case R.id.org_menu_faq_btn_id:
                startActivity(new Intent(this,FAQActivity.class));
                return true;

            case R.id.org_menu_minimize_app_id:
                // Moves the whole task to the background without finishing this activity.
                moveTaskToBack(true);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a plain-text share intent with a fixed subject and body and lets the user pick a
     * target. Any exception on the way is reported with a toast.
     */
    private void share(){
        try{
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            String shareBody = "\nAn amazing app that lets you jump the boring queues and saves your precious time! Grab the 'Free!' app from play store.\nPsst! it's totally free.\n\n";
            shareBody += "https://play.google.com/store/apps/details?id=com.quanetix.free";
            String shareSub = "Free! app";

            intent.putExtra(Intent.EXTRA_SUBJECT, shareSub);
            intent.putExtra(Intent.EXTRA_TEXT, shareBody);

            startActivity(Intent.createChooser(intent, "Share Via"));

        }catch (Exception e){
            Toast.makeText(this,"Sorry, an error has occurred",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shares the signed-in user's email as the id, together with the display name. With no
     * signed-in user, only an error toast is shown.
     */
    private void shareId(){
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if(currentUser != null) {
            String email = currentUser.getEmail();
            String displayName = currentUser.getDisplayName();
            try{
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                String shareBody = "Free! app id:\n" + email + " is the id of " + displayName + ". Use it to get ticket update.";
                String shareSub = "Free! app";

                intent.putExtra(Intent.EXTRA_SUBJECT, shareSub);
                intent.putExtra(Intent.EXTRA_TEXT, shareBody);

                startActivity(Intent.createChooser(intent, "Share id via"));

            }catch (Exception e){
                Toast.makeText(this,"Sorry, an error occurred",Toast.LENGTH_LONG).show();
            }
        }else {
            Toast.makeText(this,"Sorry, an error occurred",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Signs out first, so OrgAccountActivity opens with no user signed in.
     */
    private void startSignInActivity(){
        Toast.makeText(this,"Could not find your account, please sign in",Toast.LENGTH_LONG).show();
        mAuth.signOut();
        startActivity(new Intent(this, OrgAccountActivity.class));
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A null user skips every check, so the screen stays open.
        final FirebaseUser currentUser = mAuth.getCurrentUser();
        if(currentUser != null){
            final String email = currentUser.getEmail();
            // An account without a usable email, or with an unverified one, is treated as not
            // signed in: hasInfo is cleared and the user is sent to sign in.
            if(email != null && !email.isEmpty() && currentUser.isEmailVerified()){
                mOrgDatabaseReference.child(getSmoothEmail(email)).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // An Org node without children means no details are stored for this
                        // account, so hasInfo is cleared and OrgInfoActivity is opened in place of
                        // this screen.
                        if(!dataSnapshot.hasChildren()){
                            sharedPreferences.edit().putString("hasInfo",null).apply();
                            startActivity(new Intent(CallActivity.this, OrgInfoActivity.class));
                            finish();
                        }
                    }

                    // A cancelled read leaves the user on this screen.
                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
            }else {
                sharedPreferences.edit().putString("hasInfo",null).apply();
                startSignInActivity();
            }
        }
    }
}
