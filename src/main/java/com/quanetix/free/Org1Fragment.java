/*
 * Runs one org slot of a ticket-queue screen: the user types an org id (local part plus domain)
 * and their own ticket number, and the slot then shows that org's live current ticket, name,
 * last-update time and latest message. The entry is saved under the "One" keys in a
 * SharedPreferences file that also holds slots two and three, which changeNumber reads to refuse
 * an id that another slot already follows. setData turns the saved id into a database key,
 * attaches a listener to workSpace/<key>, and each delivery calls setToken to register this device
 * under notification/<key>/unMute or /mute. The device token arrives on its own schedule, so both
 * the token callback and the listener call setToken, and whichever comes second does the write.
 * Enter/Change, delete and the mute menu item remove or move that registration before they change
 * the saved state.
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
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Uses the label of mEnterBtn as its mode flag: "Change" means a saved org is locked in and
 * followed, and any other label means the fields are open for a new entry.
 */
public class Org1Fragment extends Fragment {

    private TextView mCurrentTktNoView;
    private TextView mCurrentTktMsg;
    private TextView mLastUpdateView;
    private Button mEnterBtn;
    private EditText mEmailTx;
    private EditText mMyTktTx;
    private TextView mPlaceNameView;
    private TextView mDomainTx;
    private ProgressBar progressBar;
    /**
     * Server timestamp from the org node in milliseconds, shown through getDateAndTime.
     */
    private Long mLastUpdate;
    /**
     * Null until the instance-id request succeeds, so setToken writes nothing before then.
     */
    private String device_token;
    /**
     * Raw ticket text from the org node, shown as is; its numeric value goes into
     * currentTicketInLong.
     */
    private String mCurrentTktNo;
    private String mPlaceName;
    private ImageView notificationIconView;
    private Long currentTicketInLong;
    /**
     * Last message the user opened, as saved in prefs; compared with mCurrentMessage to decide the
     * notification icon.
     */
    private String messageOne;
    private String mDomain;
    private String mMyTktOne;
    /**
     * Holds the escaped database key when read from prefs, but briefly holds the raw typed local
     * part inside changeNumber until setData reloads it.
     */
    private String mEmailOne;
    private String local_partOne;
    /**
     * Root of all org nodes; setData listens on one child of it.
     */
    private DatabaseReference mWorkSpaceReference;
    /**
     * Root of the per-org device lists: notification/<key>/unMute and notification/<key>/mute,
     * each keyed by device token.
     */
    private DatabaseReference mNotificationDatabase;
    // The org node this slot follows and its live listener, removed when the slot stops following.
    private DatabaseReference mOrgWorkSpace;
    private ValueEventListener mWorkSpaceListener;
    /**
     * Latest message of the followed org, or null when it has none or no data has come yet.
     */
    private String mCurrentMessage;
    private SharedPreferences sharedPreferences;
    /**
     * Send time of the current message, kept from the last delivery that carried one and passed to
     * GetMsgTime when the message is opened.
     */
    private long time;
    /**
     * Set only when the mute item is tapped, and read in the completion callbacks of doMute and
     * doUnMute to retitle it.
     */
    private MenuItem menuItem;
    /**
     * Cached copy of the "isOneChecked" pref: "true" when this device is muted for the slot,
     * "false" otherwise.
     */
    private String isOneChecked;

    public Org1Fragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the menu callbacks below are never called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.user_fragment_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_user, container, false);


        //initialize layout values
        mPlaceNameView = rootView.findViewById(R.id.frag_org_name_id);
        mCurrentTktMsg = rootView.findViewById(R.id.frag_current_tkt_msg_id);
        mCurrentTktNoView = rootView.findViewById(R.id.frag_current_tkt_no_view_id);
        mLastUpdateView = rootView.findViewById(R.id.frag_update_time_view_id);
        ImageButton messageBtn = rootView.findViewById(R.id.frag_message_icon_id);
        notificationIconView = rootView.findViewById(R.id.frag_notification_icon_id);

        mEmailTx = rootView.findViewById(R.id.frag_email_tx_id);
        mMyTktTx = rootView.findViewById(R.id.frag_my_tkt_no_tx);
        mEnterBtn = rootView.findViewById(R.id.frag_enter_btn_id);
        ImageButton deleteBtn = rootView.findViewById(R.id.frag_delete_btn_id);
        mDomainTx = rootView.findViewById(R.id.frag_e_domain_tx_id);
        progressBar = rootView.findViewById(R.id.number_progressbar_id);


        //Get device token
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(getActivity(), new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                device_token = instanceIdResult.getToken();
                // The org's data may have come first, before the token could be registered.
                if (mPlaceName != null) {
                    setToken();
                }
            }
        });


        // Connect the database
        mWorkSpaceReference = FirebaseDatabase.getInstance().getReference().child("workSpace");
        mNotificationDatabase = FirebaseDatabase.getInstance().getReference().child("notification");

        // The same prefs file carries the keys of slots two and three, so the keys used here must
        // not clash with theirs.
        sharedPreferences = getActivity().getSharedPreferences("com.quanetix.free", Context.MODE_PRIVATE);
        // Clears any leftover Enter flag so that restoring a saved org that no longer exists
        // resets quietly, without the "enter correct id" toast.
        sharedPreferences.edit().putString("isEnterClicked", null).apply();


        // Restores and starts following the saved org, if there is one.
        setData();


        messageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                View alertLayout = View.inflate(getActivity(), R.layout.user_msg_dialog_layout, null);

                ScrollView scrollView = alertLayout.findViewById(R.id.user_msg_dialog_scroll_id);
                TextView messageView = alertLayout.findViewById(R.id.custom_alert_message_id);
                TextView sentTimeView = alertLayout.findViewById(R.id.custom_alert_sent_time_id);


                //If there is no new message, show the empty notice
                if (mCurrentMessage == null) {
                    showNoNewMessage();
                } else {

                    //Show the new message
                    if (mPlaceName != null) {
                        String cTime = GetMsgTime.getMsgTime(time);


                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        showMessage("Notification From " + mPlaceName, cTime, mCurrentMessage, messageView, sentTimeView, alertLayout);
                        // Saving the shown message marks it as read; the next delivery with the
                        // same text keeps the icon hidden.
                        sharedPreferences.edit().putString("messageOne", mCurrentMessage).apply();
                    }
                }

            }
        });
        mEnterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isOnline()) {
                    // In entry mode the typed values replace the saved org; in "Change" mode the
                    // tap only unlocks the fields.
                    if (!mEnterBtn.getText().equals("Change")) {

                        // The saved key, since a refused entry leaves the typed id in mEmailOne.
                        mEmailOne = sharedPreferences.getString("mEmailOne", null);
                        // If an org was saved, this device's token is first removed from both of
                        // its lists, so the old org stops reaching it before the slot switches.
                        if (mEmailOne != null) {
                            progressBar.setVisibility(View.VISIBLE);
                            Map<String, Object> updates = new HashMap<>();

                            // A null value in updateChildren deletes that path, and both deletions
                            // go in one multi-path update.
                            updates.put(mEmailOne + "/" + "unMute" + "/" + device_token + "/", null);
                            updates.put(mEmailOne + "/" + "mute" + "/" + device_token + "/", null);

                            // Resets the mute flag so the new org's registration goes under
                            // unMute.
                            sharedPreferences.edit().putString("isOneChecked", "false").apply();
                            mNotificationDatabase.updateChildren(updates, new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                                    if (databaseError == null) {
                                        // changeNumber runs only after the old registration is
                                        // gone; on failure the slot keeps its old org.
                                        changeNumber();
                                    } else {
                                        Toast.makeText(getActivity(), "No internet connection.", Toast.LENGTH_LONG).show();
                                    }
                                    progressBar.setVisibility(View.INVISIBLE);
                                }

                            });
                        } else {
                            // No previous org, so there is no registration to remove.
                            changeNumber();
                        }
                    } else {
                        // Only unlocks the fields and relabels the button; the saved org stays
                        // followed until a new Enter succeeds.
                        if (mEmailOne != null) {
                            mEmailTx.setEnabled(true);
                            mMyTktTx.setEnabled(true);
                            mDomainTx.setEnabled(true);

                            mEnterBtn.setText(R.string.enter);

                        }
                    }
                } else {
                    Toast.makeText(getActivity(), "No internet connection.", Toast.LENGTH_LONG).show();
                }


            }
        });
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.support.v7.app.AlertDialog.Builder builder;


                // Uses the Material alert theme from API 21 (Lollipop) upward, and the default
                // theme below that.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder = new android.support.v7.app.AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Dialog_Alert);
                } else {
                    builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
                }
                builder.setTitle("Are you sure?")
                        .setMessage("Do you want to delete this Org information?")
                        .setIcon(android.R.drawable.stat_sys_warning)
                        .setPositiveButton("yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (isOnline()) {

                                    // Rereads the saved key because the field may hold a raw typed
                                    // id.
                                    mEmailOne = sharedPreferences.getString("mEmailOne", null);
                                    if (mEmailOne != null) {


                                        Map<String, Object> updates = new HashMap<>();

                                        updates.put(mEmailOne + "/" + "unMute" + "/" + device_token + "/", null);
                                        updates.put(mEmailOne + "/" + "mute" + "/" + device_token + "/", null);


                                        // The slot is cleared only after the server has removed
                                        // the token, so a failed delete leaves everything in place
                                        // to retry.
                                        mNotificationDatabase.updateChildren(updates).addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                if (task.isSuccessful()) {
                                                    resetData();

                                                    mEmailOne = null;
                                                } else {
                                                    Toast.makeText(getActivity(), "Can not delete information, please check internet connection.", Toast.LENGTH_LONG).show();
                                                }

                                            }
                                        });
                                    } else {
                                        // Nothing was saved, so only the local state and view are
                                        // cleared.
                                        resetData();

                                        mEmailOne = null;
                                    }

                                } else {
                                    Toast.makeText(getActivity(), "No internet connection.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                        .setNegativeButton("no", null)
                        .show();
            }
        });

        return rootView;
    }

    /**
     * Formats with pattern "h:mm a EEE d MMM" in the device time zone, for example a mid-afternoon
     * time renders as "2:05 PM" followed by the short weekday, the day number and the short month
     * name.
     */
    private String getDateAndTime(long value) {
        SimpleDateFormat sdf = new SimpleDateFormat("h:mm a EEE d MMM", Locale.US);
        return sdf.format(new Date(value));
    }

    /**
     * Clears the slot entirely: it is called after a confirmed delete and when the listener finds
     * no node for the key.
     */
    private void resetData() {

        // mOrgWorkSpace is always assigned together with mWorkSpaceListener in setData, so it is
        // non-null here; detaching first stops a late delivery from filling the view again.
        if (mWorkSpaceListener != null) {
            mOrgWorkSpace.removeEventListener(mWorkSpaceListener);
        }

        sharedPreferences.edit().putString("mMyTktOne", null).apply();
        sharedPreferences.edit().putString("mEmailOne", null).apply();
        sharedPreferences.edit().putString("local_partOne", null).apply();
        sharedPreferences.edit().putString("domainOne", null).apply();
        sharedPreferences.edit().putString("messageOne", null).apply();
        // Leaves the mute flag at "false", so the next org registers as unmuted.
        sharedPreferences.edit().putString("isOneChecked", "false").apply();

        mMyTktOne = null;
        mEmailOne = null;
        messageOne = null;
        mDomain = null;
        local_partOne = null;
        mPlaceName = null;
        mCurrentMessage = null;
        progressBar.setVisibility(View.INVISIBLE);
        mCurrentTktMsg.setText(R.string.no_data_found);
        mLastUpdateView.setText("");
        mMyTktTx.getText().clear();
        mMyTktTx.setEnabled(true);
        mEmailTx.getText().clear();
        mEmailTx.setEnabled(true);
        mPlaceNameView.setText("");
        mDomainTx.setEnabled(true);
        mDomainTx.setText(R.string.gmail_com);
        notificationIconView.setVisibility(View.INVISIBLE);

        // Resets the ticket display and returns the button to entry mode.
        mCurrentTktNoView.setText("0");
        mEnterBtn.setText(R.string.enter);


        //Show a toast to tell user to enter the correct id
        String isEnterClicked = sharedPreferences.getString("isEnterClicked", null);
        if (isEnterClicked != null) {
            boolean isButtonClicked = isEnterClicked.equals("yes");
            if (isButtonClicked) {
                Toast.makeText(getActivity(), "No data found, enter correct id", Toast.LENGTH_LONG).show();
                sharedPreferences.edit().putString("isEnterClicked", null).apply();
            }
        }

    }

    /**
     * Returns false when the connectivity service or the active network is absent; a network that
     * is still connecting counts as online.
     */
    private boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm != null ? cm.getActiveNetworkInfo() : null;
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Makes two writes in sequence: first it sets unMute/<token> to true, and only after that
     * succeeds it deletes mute/<token>, so for a moment the device is on both lists rather than on
     * neither.
     */
    private void doUnMute() {
        progressBar.setVisibility(View.VISIBLE);
        final Map<String, Object> muteUpdates = new HashMap<>();
        final Map<String, Object> unMuteUpdates = new HashMap<>();

        // With no saved key both maps stay empty.
        if (mEmailOne != null) {
            muteUpdates.put(mEmailOne + "/" + "mute" + "/" + device_token + "/", null);
            unMuteUpdates.put(mEmailOne + "/" + "unMute" + "/" + device_token, true);
        }

        mNotificationDatabase.updateChildren(unMuteUpdates, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                if (databaseError == null) {
                    mNotificationDatabase.updateChildren(muteUpdates, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                            progressBar.setVisibility(View.INVISIBLE);
                            if (databaseError == null) {
                                // The item title and the pref change only after both writes
                                // succeed; if the second write fails, the progress bar hides and
                                // nothing else changes.
                                menuItem.setTitle("Mute this Org");
                                sharedPreferences.edit().putString("isOneChecked", "false").apply();
                                Toast.makeText(getActivity(), "Notification unmuted", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });


                } else {
                    // A failed first write stops the sequence, leaving the device muted.
                    progressBar.setVisibility(View.INVISIBLE);
                    Toast.makeText(getActivity(), "No internet connection", Toast.LENGTH_SHORT).show();
                }

            }
        });


    }

    /**
     * Mirrors doUnMute: first it deletes unMute/<token>, then it sets mute/<token> to true, so
     * between the two writes the device is on neither list.
     */
    private void doMute() {
        progressBar.setVisibility(View.VISIBLE);
        Map<String, Object> unMuteUpdates = new HashMap<>();
        final Map<String, Object> muteUpdates = new HashMap<>();

        if (mEmailOne != null) {
            unMuteUpdates.put(mEmailOne + "/" + "unMute" + "/" + device_token + "/", null);
            muteUpdates.put(mEmailOne + "/" + "mute" + "/" + device_token, true);
        }


        mNotificationDatabase.updateChildren(unMuteUpdates, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                if (databaseError == null) {


                    mNotificationDatabase.updateChildren(muteUpdates, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                            progressBar.setVisibility(View.INVISIBLE);
                            if (databaseError == null) {
                                // The flag becomes "true" only after both writes succeed;
                                // onPrepareOptionsMenu and setToken both read it.
                                menuItem.setTitle("Unmute this Org");
                                sharedPreferences.edit().putString("isOneChecked", "true").apply();
                                Toast.makeText(getActivity(), "Notification muted", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });


                } else {
                    progressBar.setVisibility(View.INVISIBLE);
                    Toast.makeText(getActivity(), "No internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        });


    }

    /**
     * Validates the typed values in a fixed order (domain, then id, then ticket number) and stops
     * at the first empty one with a toast; trim means whitespace-only input counts as empty.
     */
    private void changeNumber() {

        mEmailOne = mEmailTx.getText().toString().trim();
        mMyTktOne = mMyTktTx.getText().toString().trim();
        mDomain = mDomainTx.getText().toString().trim();

        if (!TextUtils.isEmpty(mDomain)) {
            if (!TextUtils.isEmpty(mEmailOne)) {
                if (!TextUtils.isEmpty(mMyTktOne)) {

                    // Raw parts saved by the other two slots, used only for the duplicate check.
                    String local_partTwo = sharedPreferences.getString("local_partTwo", null);
                    String local_partThree = sharedPreferences.getString("local_partThree", null);

                    String domainTwo = sharedPreferences.getString("domainTwo", null);
                    String domainThree = sharedPreferences.getString("domainThree", null);


                    // Compares the raw local part plus domain; for a slot with nothing saved the
                    // concatenation is the string "nullnull", so an ordinary entry passes.
                    if (!(mEmailOne + mDomain).equals(local_partTwo + domainTwo)) {

                        if (!(mEmailOne + mDomain).equals(local_partThree + domainThree)) {

                            if (isOnline()) {

                                mLastUpdateView.setText("");



                                //Save the entered id using sharedPreferences
                                sharedPreferences.edit().putString("mMyTktOne", mMyTktOne).apply();
                                // The database key is the escaped full id; the raw local part and
                                // domain are kept separately to refill the fields, share the id
                                // and let the other slots check for duplicates.
                                sharedPreferences.edit().putString("mEmailOne", getSmoothEmail(mEmailOne + mDomain)).apply();
                                sharedPreferences.edit().putString("local_partOne", mEmailOne).apply();
                                sharedPreferences.edit().putString("domainOne", mDomain).apply();


                                // Marks this setData call as coming from Enter, so a missing node
                                // shows the "enter correct id" toast.
                                sharedPreferences.edit().putString("isEnterClicked", "yes").apply();
                                setData();

                            } else {

                                Toast.makeText(getActivity(), "No internet connection.", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getActivity(), "Already registered in Org 3.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), "Already registered in Org 2.", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(getActivity(), "Please enter your ticket number.", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getActivity(), "Please enter Org id.", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(), "Please enter domain name.", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Shares the id rebuilt from the saved raw parts; it needs the place name, which exists only
     * after the listener has delivered data.
     */
    private void shareId() {

        String local_part = sharedPreferences.getString("local_partOne", null);
        String domain = sharedPreferences.getString("domainOne", null);
        String placeName = mPlaceName;

        String id = local_part + domain;
        if (local_part != null) {
            if (domain != null) {
                if (placeName != null) {
                    // The catch turns any failure to start the chooser into a toast.
                    try {
                        Intent sendInt = new Intent(Intent.ACTION_SEND);
                        sendInt.setType("text/plain");
                        sendInt.putExtra(Intent.EXTRA_SUBJECT, "Free! app");
                        String msg = "Free! app id:\n" + id + " is the id of " + placeName + ". Use it to get ticket update.";
                        sendInt.putExtra(Intent.EXTRA_TEXT, msg);
                        startActivity(Intent.createChooser(sendInt, "Share id via"));
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), "Sorry, an error occurred", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getActivity(), "Org name not found", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getActivity(), "Missing correct id", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(), "Id not found", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Replaces each character that the realtime database forbids in keys with a word; for example
     * "a.b#c" becomes "adotbhashc". The replacement words contain none of these characters, so the
     * order of the replacements does not matter.
     */
    private String getSmoothEmail(String emailDirty) {


        String emailClean = emailDirty.replace(".", "dot");
        emailClean = emailClean.replace("#", "hash");
        emailClean = emailClean.replace("$", "dollar");
        emailClean = emailClean.replace("/", "fSlash");
        emailClean = emailClean.replace("[", "lBracket");
        emailClean = emailClean.replace("]", "rBracket");


        return emailClean;


    }

    /**
     * Registers this device as notification/<key>/unMute/<token> = true, or under mute when the
     * stored flag is "true". It does nothing when no org is saved or the token has not come yet.
     */
    private void setToken() {

        mEmailOne = sharedPreferences.getString("mEmailOne", null);
        String isChecked = sharedPreferences.getString("isOneChecked", "false");

        if (mEmailOne != null && device_token != null) {
            if (isChecked.equals("false")) {
                mNotificationDatabase.child(mEmailOne)
                        .child("unMute")
                        .child(device_token)
                        .setValue(true)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                progressBar.setVisibility(View.INVISIBLE);
                            }
                        });
            } else {
                mNotificationDatabase.child(mEmailOne)
                        .child("mute")
                        .child(device_token)
                        .setValue(true)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                progressBar.setVisibility(View.INVISIBLE);
                            }
                        });
            }
        }

    }

    /**
     * Hides the notification icon, fills the passed layout and shows a dialog that can only be
     * closed with OK.
     */
    private void showMessage(String title, String time, String message, TextView messageView, TextView timeView, View alertLayout) {

        notificationIconView.setVisibility(View.INVISIBLE); //hide notification icon
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(title);
        alert.setView(alertLayout);
        messageView.setText(message);
        timeView.setText(time);

        alert.setCancelable(false);
        alert.setPositiveButton("OK", null);

        AlertDialog dialog = alert.create();
        dialog.show();

    }

    /**
     * Shows a fixed layout with a single OK button when there is no message.
     */
    private void showNoNewMessage() {
        View alertLayout = View.inflate(getActivity(), R.layout.positive_btn_alert_layout, null);
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setView(alertLayout);
        alert.setPositiveButton("OK", null);
        AlertDialog dialog = alert.create();
        dialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        int id = item.getItemId();

        // The mute item works only while an org is locked in (the button reads "Change") and the
        // device is online; it mutes when the stored flag is "false" and unmutes otherwise.
        switch (id) {
            case R.id.mute_btn_id:
                // Kept for the asynchronous callbacks of doMute and doUnMute, which retitle this
                // item.
                menuItem = item;

                if (mEnterBtn.getText().equals("Change")) {

                    if (isOnline()) {
                        // Rereads the escaped key from prefs before building the mute paths.
                        mEmailOne = sharedPreferences.getString("mEmailOne", null);

                        isOneChecked = sharedPreferences.getString("isOneChecked", "false");

                        if (isOneChecked.equals("false")) {
                            doMute();

                        } else {
                            doUnMute();
                        }

                    } else {
                        Toast.makeText(getActivity(), "No internet connection", Toast.LENGTH_SHORT).show();
                    }


                } else {
                    Toast.makeText(getActivity(), "Please enter the Org id", Toast.LENGTH_LONG).show();
                }


                return true;
            case R.id.user_menu_share_id__btn_id:
                shareId();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);

        // The title is rebuilt from the pref each time the menu is prepared, so it matches the
        // last mute or unmute that succeeded.
        isOneChecked = sharedPreferences.getString("isOneChecked", "false");

        if (isOneChecked.equals("false")) {
            menu.findItem(R.id.mute_btn_id).setTitle("Mute this Org");
        } else {
            menu.findItem(R.id.mute_btn_id).setTitle("Unmute this Org");
        }

        //Share id btn
        menu.findItem(R.id.user_menu_share_id__btn_id).setTitle("Share Org1 id");


    }

    /**
     * Follows the org only when the saved key, ticket number and local part are all present;
     * otherwise it leaves the view as it is.
     */
    private void setData() {

        mMyTktOne = sharedPreferences.getString("mMyTktOne", null);
        // Loads the escaped key, replacing any raw value left in the field by changeNumber.
        mEmailOne = sharedPreferences.getString("mEmailOne", null);
        messageOne = sharedPreferences.getString("messageOne", null);
        local_partOne = sharedPreferences.getString("local_partOne", null);
        mDomain = sharedPreferences.getString("domainOne", null);


        if (mEmailOne != null) {
            if (mMyTktOne != null) {
                if (local_partOne != null) {

                    progressBar.setVisibility(View.VISIBLE);

                    //Update button, edit text
                    mEmailTx.setText(local_partOne);
                    mMyTktTx.setText(mMyTktOne);
                    mDomainTx.setText(mDomain);

                    mEnterBtn.setText(R.string.change);
                    // Locks the fields while an org is followed; the Change tap unlocks them.
                    mEmailTx.setEnabled(false);
                    mMyTktTx.setEnabled(false);
                    mDomainTx.setEnabled(false);

                    mCurrentTktMsg.setText(R.string.current_ticket_no);

                    // The listener stays attached and fires on every change to this org's node, so
                    // ticket, name and message refresh live, until the slot follows another org,
                    // is reset or loses its view. A missing node, such as a wrong id, resets the
                    // slot.
                    if (mWorkSpaceListener != null) {
                        mOrgWorkSpace.removeEventListener(mWorkSpaceListener);
                    }
                    mOrgWorkSpace = mWorkSpaceReference.child(mEmailOne);
                    mWorkSpaceListener = mOrgWorkSpace.addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            // Maps the snapshot to DataModel; the result is null when the node
                            // does not exist.
                            DataModel dm = dataSnapshot.getValue(DataModel.class);
                            if (dm != null) {
                                if (mEmailOne != null) {

                                    //set token in firebase
                                    setToken();

                                    // A successful delivery ends the Enter attempt, so a later
                                    // reset of this org does not show the wrong-id toast.
                                    sharedPreferences.edit().putString("isEnterClicked", null).apply();
                                    mCurrentTktMsg.setText(R.string.current_ticket_no);

                                    mCurrentTktNo = dm.getCurrentTicket();
                                    mPlaceName = dm.getPlaceName();
                                    mCurrentMessage = dm.getMessage();


                                    try {
                                        // A null or non-numeric ticket throws and falls back to 0,
                                        // which is used only to pick the text size; the raw text
                                        // is still shown.
                                        currentTicketInLong = Long.valueOf(mCurrentTktNo);
                                    } catch (Exception e) {
                                        currentTicketInLong = 0L;
                                    }


                                    // Three size tiers: for example 999 gets size 40, 1000 to 9999
                                    // get 30, and 10000 or more get 20; 0 and negative values fall
                                    // in the first tier.
                                    if (currentTicketInLong < 1000) {
                                        mCurrentTktNoView.setTextSize(40);
                                    }
                                    if (currentTicketInLong < 10000 && currentTicketInLong > 999) {
                                        mCurrentTktNoView.setTextSize(30);
                                    }
                                    if (currentTicketInLong > 9999) {
                                        mCurrentTktNoView.setTextSize(20);
                                    }
                                    mCurrentTktNoView.setText(mCurrentTktNo);

                                    mPlaceNameView.setText(mPlaceName);

                                    // When the node has no time, the previous value is kept.
                                    if (dm.getTime() != null) {
                                        time = dm.getTime();
                                    }

                                    if (dm.getLastUpdate() != null) {
                                        mLastUpdate = dm.getLastUpdate();
                                        mLastUpdateView.setText(getDateAndTime(mLastUpdate));
                                    }


                                    // The icon shows when a message exists and differs from the
                                    // last one opened; for example, saved "A" and current "B" show
                                    // it, and opening "B" saves it so the next delivery hides it.
                                    if (mCurrentMessage != null) {

                                        messageOne = sharedPreferences.getString("messageOne", null);
                                        if (messageOne != null) {

                                            if (messageOne.equals(mCurrentMessage)) {
                                                notificationIconView.setVisibility(View.INVISIBLE);//hide notification icon
                                            } else {
                                                notificationIconView.setVisibility(View.VISIBLE);//show notification icon
                                            }
                                        } else {

                                            notificationIconView.setVisibility(View.VISIBLE);//show notification icon
                                        }

                                    } else {

                                        notificationIconView.setVisibility(View.INVISIBLE);//hide notification icon
                                    }

                                }
                            } else {
                                // A missing node, whether from a wrong id or a removed org, clears
                                // the whole slot, including the saved prefs.
                                resetData();
                            }


                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                            // Only hides the progress bar; the view keeps the last data it showed.
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    });


                }
            }

        }

    }

    @Override
    public void onDestroyView() {
        // Detaching keeps the listener from writing to views that have been destroyed.
        super.onDestroyView();
        // onCreateView follows the saved org again through setData.
        if (mWorkSpaceListener != null) {
            mOrgWorkSpace.removeEventListener(mWorkSpaceListener);
        }
    }

}
