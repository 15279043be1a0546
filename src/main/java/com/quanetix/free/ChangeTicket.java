/*
 * Lets a signed-in user with an email set a new current ticket number. The entered value is parsed
 * as a Long and written, together with a server timestamp, into the user's node under workSpace,
 * keyed by the email as encoded by getSmoothEmail. On a successful write the number is also cached
 * in shared preferences under mCurrentTicketNo, which onCreate reads to show the current value,
 * and the user is sent to CallActivity.
 */
package com.quanetix.free;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.Map;

public class ChangeTicket extends AppCompatActivity {

    private EditText newTicketTx;
    /**
     * Points at the workSpace root; each write goes to its child named by the encoded email.
     */
    private DatabaseReference mWorkSpaceReference;
    private ProgressBar progressBar;
    private String mEmail;
    private SharedPreferences sharedPreferences;

    /**
     * Firebase Realtime Database keys cannot contain '.', '#', '$', '/', '[' or ']', so each is
     * swapped for a word; for example "a.b" becomes "adotb".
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
     * Pressing Back also opens CallActivity and finishes this activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent(ChangeTicket.this,CallActivity.class);
        startActivity(intent);
        ChangeTicket.this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_ticket);

        TextView currentTicketNo = findViewById(R.id.change_tkt_current_no_id);
        newTicketTx = findViewById(R.id.change_tkt_tx_id);
        Button changeTicketBtn = findViewById(R.id.change_tkt_btn_id);
        progressBar = findViewById(R.id.change_tkt_progress_id);

        sharedPreferences = getSharedPreferences("com.quanetix.free",MODE_PRIVATE);

        mWorkSpaceReference = FirebaseDatabase.getInstance().getReference().child("workSpace");

        // Shows the cached value, or "0" when nothing has been stored yet; it is not read from the
        // database here.
        currentTicketNo.setText(sharedPreferences.getString("mCurrentTicketNo","0"));

        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        final FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();

        // mEmail stays null when nobody is signed in, which the click handler reports as an error
        // asking the user to sign in again.
        if (firebaseUser != null) {
            mEmail = firebaseUser.getEmail();
        }

        changeTicketBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Each failing branch only prepares a toast, which is shown once at the end; the
                // write path returns early instead, since its messages come from the completion
                // listener.
                Toast toast;
                if (isOnline()) {
                    if (mEmail != null && !mEmail.isEmpty()) {
                        final String newTicket = newTicketTx.getText().toString();
                        if (!TextUtils.isEmpty(newTicket)) {
                            progressBar.setVisibility(View.VISIBLE);
                            // Parsing through Long normalises the text, so "007" is stored as "7";
                            // the value is written as a string, not a number.
                            final Long newTicketLng = Long.valueOf(newTicket);

                            Map<String, Object> map = new HashMap<>();
                            map.put("currentTicket", newTicketLng.toString());
                            // ServerValue.TIMESTAMP is replaced by the server's clock in
                            // milliseconds when the write is applied.
                            map.put("lastUpdate", ServerValue.TIMESTAMP);

                            if (mEmail != null && !mEmail.isEmpty())
                                mWorkSpaceReference.child(getSmoothEmail(mEmail)).updateChildren(map, new DatabaseReference.CompletionListener() {
                                    @Override
                                    public void onComplete(@Nullable DatabaseError error, @NonNull DatabaseReference databaseReference) {
                                        progressBar.setVisibility(View.INVISIBLE);
                                        if (error != null)
                                            Toast.makeText(ChangeTicket.this, "Failed to change the ticket number", Toast.LENGTH_SHORT).show();
                                        else {
                                            Toast.makeText(ChangeTicket.this, "Ticket number changed successfully", Toast.LENGTH_SHORT).show();
                                            // The preference is updated only after the server
                                            // confirms, so the cached number matches what was
                                            // written.
                                            sharedPreferences.edit().putString("mCurrentTicketNo", newTicketLng.toString()).apply();
                                            Intent intent = new Intent(ChangeTicket.this, CallActivity.class);
                                            startActivity(intent);
                                            ChangeTicket.this.finish();
                                        }
                                    }
                                });
                            return;
                        } else {
                            toast = Toast.makeText(ChangeTicket.this,"Invalid ticket number",Toast.LENGTH_SHORT);
                        }
                    } else {
                        toast = Toast.makeText(ChangeTicket.this, "An error occurred , please sign in again", Toast.LENGTH_LONG);
                    }
                }
                else {
                    toast =  Toast.makeText(ChangeTicket.this, "No internet connection", Toast.LENGTH_SHORT);
                }
                toast.show();
            }
        });

    }

}
