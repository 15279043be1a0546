/*
 * Sends a free-text feedback message for the signed-in user to the Feedback node, stored under the
 * user's uid next to their name and district. onCreate starts a one-time read of name and
 * district, from Users or Org depending on whether the account has an email. It keeps the results
 * in fields that the send handler later copies into the write. A successful send swaps the form
 * for a thank-you message and turns the send button into a Back button that closes the screen.
 */
package com.quanetix.free;

import android.app.AlertDialog;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

public class FeedbackActivity extends AppCompatActivity {

    /**
     * Root of the Feedback node; every write goes to its child keyed by the user's uid.
     */
    private DatabaseReference mFeedbackReference;
    private EditText feedbackTx;
    private AlertDialog dialog;
    private TextView thankYouMsg;
    /**
     * name and district are filled asynchronously by the read in onCreate, and they stay null
     * until it completes or if it fails.
     */
    private String name;
    private String district;

    /**
     * Firebase Realtime Database keys cannot contain '.', '#', '$', '/', '[' or ']', so each is
     * replaced by a word, which makes the email usable as a key under Org; "a.b" becomes "adotb".
     */
    private String getSmoothEmail(String email){
        return email.replace(".","dot").replace("#","hash").replace("$","dollar").replace("/","fSlash").replace("[","lBracket").replace("]","rBracket");
    }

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
     * Creates a new non-cancelable dialog from registration_alert on each call; it must run before
     * dialog.show(), because dialog is null until the first call.
     */
    private void showMessage(){
        View view = View.inflate(this,R.layout.registration_alert,null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.setCancelable(false);
        dialog = builder.create();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        thankYouMsg = findViewById(R.id.feedback_notification_id);
        feedbackTx = findViewById(R.id.feedback_message_tx_id);
        final Button sendButton = findViewById(R.id.feedback_send_btn_id);

        mFeedbackReference = FirebaseDatabase.getInstance().getReference().child("Feedback");

        DatabaseReference mUserReference;
        DatabaseReference mOrgReference;
        mUserReference = FirebaseDatabase.getInstance().getReference().child("Users");
        mOrgReference = FirebaseDatabase.getInstance().getReference().child("Org");

        //Retrieve the District and name from Database
        final FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        final FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();

        // Name and district arrive asynchronously, read once. Accounts without an email are read
        // from Users by uid, and the others from Org by encoded email.
        if (firebaseUser != null) {
            String email = firebaseUser.getEmail();

            if (email == null || email.isEmpty())
                mUserReference.child(firebaseUser.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        name = dataSnapshot.child("name").getValue(String.class);
                        district = dataSnapshot.child("district").getValue(String.class);
                    }
                    // A failed read leaves name and district null, so later sends simply leave
                    // them out.
                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        //Do Nothing
                    }
                });
            else
                mOrgReference.child(getSmoothEmail(email)).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        name = dataSnapshot.child("org").getValue(String.class);
                        district = dataSnapshot.child("district").getValue(String.class);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        //Do Nothing
                    }
                });
        }

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The success path relabels the button from R.string.back; a click on a button
                // whose label is exactly "Back" only finishes the activity.
                if (sendButton.getText().equals("Back")){
                    FeedbackActivity.this.finish();
                }
                else {
                    final String feedbackMsg = feedbackTx.getText().toString().trim();

                    // A blank or whitespace-only message does nothing, with no error shown.
                    if (!TextUtils.isEmpty(feedbackMsg)) {
                        if (firebaseUser != null) {
                            if (isOnline()) {

                                // push() makes a new unique key on the client without writing
                                // anything; using it as the child name keeps each message
                                // separate, and these keys sort by creation time.
                                String pushKey = mFeedbackReference.child(firebaseUser.getUid()).push().getKey();
                                showMessage();
                                dialog.show();

                                Map<String, Object> map = new HashMap<>();
                                // Until the listeners above have fired, name and district are
                                // still null. A null value in updateChildren would remove that
                                // child, so it is left out.
                                if (name != null) map.put("name", name);
                                if (district != null) map.put("district",district);
                                // The resulting layout is Feedback/uid/{name, district, pushKey:
                                // message}; updateChildren merges, so earlier messages and
                                // existing fields stay.
                                map.put(pushKey, feedbackMsg);
                                mFeedbackReference.child(firebaseUser.getUid()).updateChildren(map).addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {

                                        // On success the form is hidden and cleared and the
                                        // thank-you text is shown; on failure the form stays so
                                        // the user can try again.
                                        if (task.isSuccessful()) {
                                            Toast.makeText(FeedbackActivity.this, "Feedback sent successfully", Toast.LENGTH_SHORT).show();
                                            thankYouMsg.setText(R.string.thank_you_msg);
                                            thankYouMsg.setTextColor(Color.BLACK);
                                            thankYouMsg.setTextSize(30);
                                            sendButton.setText(R.string.back);
                                            feedbackTx.setVisibility(View.INVISIBLE);
                                            feedbackTx.getText().clear();
                                        } else {
                                            Toast.makeText(FeedbackActivity.this, "Error in submission", Toast.LENGTH_SHORT).show();
                                        }
                                        // Dismissed after either outcome, so the non-cancelable
                                        // dialog cannot stay up once the write completes.
                                        dialog.dismiss();
                                    }
                                });
                            } else {
                                Toast.makeText(FeedbackActivity.this, "No internet connection", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // Reached when no user was signed in at creation time, since
                            // firebaseUser is captured once in onCreate.
                            Toast.makeText(FeedbackActivity.this, "An error occurred, please restart your application", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });

    }

}
