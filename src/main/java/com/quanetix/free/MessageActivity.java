/*
 * Takes a typed message from the signed-in org and writes it, with a server timestamp, under
 * workSpace/<email key>. The key is the org's email after getSmoothEmail swaps out characters a
 * key cannot hold. onCreate reads the email once, and the send button checks the text, the
 * connection and the email in that order. It then shows a blocking dialog, which the write's
 * completion listener in sendMessage dismisses. The screen finishes only after a successful write.
 */
package com.quanetix.free;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.Map;

/**
 * Posts a message to the org's followers: message and time go to workSpace/<key>, which the user
 * fragments read through DataModel.
 */
public class MessageActivity extends AppCompatActivity {

    private TextInputEditText messageTx;
    private DatabaseReference mWorkSpaceReference;
    /**
     * Null when no user was signed in at onCreate; the click handler then refuses to send instead
     * of building a key from it.
     */
    private String mEmail;
    /**
     * Created by showMessage just before each send and dismissed in the write's completion
     * listener; null until the first send.
     */
    private AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);

        messageTx = findViewById(R.id.message_tx_id);
        Button sendBtn = findViewById(R.id.message_send_btn_id);

        // Points at the workSpace root; sendMessage appends the email key on each write.
        mWorkSpaceReference = FirebaseDatabase.getInstance().getReference().child("workSpace");
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if(currentUser != null){
            mEmail = currentUser.getEmail();
        }

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes a message of only spaces empty, so "   " is refused with the
                // prompt toast.
                String message = messageTx.getText().toString().trim();
                if(TextUtils.isEmpty(message)){
                    Toast.makeText(MessageActivity.this,"Please enter a message",Toast.LENGTH_SHORT).show();
                }else if(!isOnline()){
                    Toast.makeText(MessageActivity.this,"No internet connection",Toast.LENGTH_SHORT).show();
                }else if(mEmail == null || mEmail.isEmpty()){
                    Toast.makeText(MessageActivity.this,"An error occurred, please sign in again",Toast.LENGTH_LONG).show();
                }else {
                    // showMessage has to run first, because it is what creates the dialog that
                    // alertDialog then refers to.
                    showMessage();
                    alertDialog.show();
                    sendMessage(message);
                }
            }
        });
    }

    private void sendMessage(String message) {
        Map<String, Object> messageMap = new HashMap<>();
        // time is resolved to the server's time on write, read back by the fragments as the sent
        // time of the message.
        messageMap.put("message", message);
        messageMap.put("time", ServerValue.TIMESTAMP);
        // updateChildren merges, so only message and time are replaced and sibling children such
        // as org keep their values.
        mWorkSpaceReference.child(getSmoothEmail(mEmail)).updateChildren(messageMap).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // Dismissed on both outcomes; on failure the activity stays open with the text
                // still typed, so the user can send again.
                alertDialog.dismiss();
                if(task.isSuccessful()){
                    Toast.makeText(MessageActivity.this,"Message sent",Toast.LENGTH_SHORT).show();
                    finish();
                }else {
                    Toast.makeText(MessageActivity.this,"An error occurred, please try again",Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    // Replaces characters that Firebase keys cannot contain
    private String getSmoothEmail(String email) {
        return email.replace(".", "dot").replace("#", "hash").replace("$", "dollar").replace("/", "fSlash")
                .replace("[", "lBracket").replace("]", "rBracket");
    }

    /**
     * A network that is still connecting counts as online; a null ConnectivityManager or no active
     * network counts as offline.
     */
    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        if (cm != null){
            networkInfo = cm.getActiveNetworkInfo();
        }

        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    private void showMessage(){
        View view = View.inflate(this, R.layout.registration_alert, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        // Not cancelable, so Back and outside taps cannot close it while the write is pending.
        builder.setCancelable(false);
        alertDialog = builder.create();
    }
}
