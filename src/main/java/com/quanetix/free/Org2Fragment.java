/*
 * Links this device to the second of three org slots and shows that org's live ticket status from
 * Firebase Realtime Database. The user types an org id as a local part plus a domain and their own
 * ticket number, and changeNumber checks and saves them under the "Two" keys in SharedPreferences.
 * setData then listens on the org's node under "workSpace", fills the views on each snapshot and
 * calls setToken to file this device's instance-id token under "notification/<key>/unMute" or
 * "mute". The mute menu item moves the token between those two lists through doMute and doUnMute,
 * and the stored flag "isTwoChecked" records which list holds it. resetData clears the saved slot,
 * the views and the listener, and most handlers re-read the shared state, mainly mEmailTwo, from
 * preferences before acting.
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

public class Org2Fragment extends Fragment {

    private TextView mPlaceNameView;
    private TextView mLastUpdateView;
    private TextView mCurrentTktNoView;
    private EditText mEmailTx;
    private EditText mMyTktTx;
    private TextView mDomainTx;
    private Button mEnterBtn;
    private TextView mCurrentTktMsg;

    /**
     * Root "workSpace" node, whose children are keyed by the encoded org id that setData follows.
     */
    private DatabaseReference mWorkSpaceReference;
    /**
     * Root "notification" node, holding a "mute" and an "unMute" token list for each encoded org
     * key.
     */
    private DatabaseReference mNotificationDatabase;
    // The org node this slot follows and its live listener, removed when the slot stops following.
    private DatabaseReference mOrgWorkSpace;
    private ValueEventListener mWorkSpaceListener;
    private SharedPreferences sharedPreferences;
    private ImageView notificationIconView;
    /**
     * Instance-id token, which stays null until the async fetch in onCreateView succeeds; setToken
     * writes nothing while it is null.
     */
    private String device_token;
    /**
     * Encoded org key, normally re-read from preferences; changeNumber briefly holds the raw typed
     * local part here before saving the encoded form.
     */
    private String mEmailTwo;
    private String mMyTktTwo;
    private String mPlaceName;
    /**
     * Raw local part as typed, kept so it can be shown again in the field and used in the shared
     * id.
     */
    private String local_partTwo;
    private String mDomain;
    /**
     * Last message the user opened, compared with mCurrentMessage to decide whether the
     * new-message icon shows.
     */
    private String messageTwo ;
    /**
     * Latest message from the org's snapshot, or null when the org has none.
     */
    private String mCurrentMessage;
    private Long mLastUpdate;
    private String mCurrentTktNo;
    /**
     * Sent time of the message, handed to GetMsgTime; it keeps its previous value when a snapshot
     * carries no time.
     */
    private long time;
    /**
     * Mute flag as a string: "true" means the token sits in the mute list, and "false" or absent
     * means unMute.
     */
    private String isTwoChecked ;
    private ProgressBar progressBar;
    /**
     * Numeric form of the current ticket, used only to pick the ticket view's text size.
     */
    private Long currentTicketInLong;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onPrepareOptionsMenu would never run for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the share and mute items that onOptionsItemSelected and onPrepareOptionsMenu
        // handle.
        inflater.inflate(R.menu.user_fragment_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(
                R.layout.fragment_user, container, false);

        mPlaceNameView = rootView.findViewById(R.id.frag_org_name_id);
        mCurrentTktMsg = rootView.findViewById(R.id.frag_current_tkt_msg_id);
        mLastUpdateView = rootView.findViewById(R.id.frag_update_time_view_id);
        mCurrentTktNoView = rootView.findViewById(R.id.frag_current_tkt_no_view_id);
        ImageButton messageBtn = rootView.findViewById(R.id.frag_message_icon_id);
        notificationIconView = rootView.findViewById(R.id.frag_notification_icon_id);
        mEmailTx = rootView.findViewById(R.id.frag_email_tx_id);
        mMyTktTx = rootView.findViewById(R.id.frag_my_tkt_no_tx);
        mEnterBtn = rootView.findViewById(R.id.frag_enter_btn_id);
        ImageButton deleteBtn = rootView.findViewById(R.id.frag_delete_btn_id);
        mDomainTx = rootView.findViewById(R.id.frag_e_domain_tx_id);
        progressBar = rootView.findViewById(R.id.number_progressbar_id);

        // The token arrives asynchronously and may land before or after the first workspace
        // snapshot. The activity-scoped listener is dropped when the activity stops.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(getActivity(), new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        device_token = instanceIdResult.getToken();
                        // The org's data may have come first, before the token could be
                        // registered.
                        if (mPlaceName != null) {
                            setToken();
                        }
                    }
                });
        mWorkSpaceReference = FirebaseDatabase.getInstance().getReference().child("workSpace");

        mNotificationDatabase = FirebaseDatabase.getInstance().getReference().child(
                "notification");

        // The same preferences file also holds the One and Three slot keys, which changeNumber
        // compares against so one id cannot fill two slots.
        sharedPreferences = getActivity().getSharedPreferences("com.quanetix.free", Context.MODE_PRIVATE);
        // Clears any stale Enter mark, so resetData shows its "no data found" toast only after an
        // Enter press made in this view.
        sharedPreferences.edit().putString("isEnterClicked", null).apply();
        // Restores the saved slot and starts listening, but only when the id, ticket and local
        // part were all saved.
        setData();
        messageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh dialog view is inflated on each click, because a view can belong to only
                // one dialog.
                View dialogView = View.inflate(getActivity(), R.layout.user_msg_dialog_layout, null);

                ScrollView scrollView = dialogView.findViewById(R.id.user_msg_dialog_scroll_id);
                TextView messageTv = dialogView.findViewById(R.id.custom_alert_message_id);
                TextView messageSentTime = dialogView.findViewById(R.id.custom_alert_sent_time_id);

                // When the org sent no message, a plain dialog says there is nothing new.
                if (mCurrentMessage == null) {
                    showNoNewMessage();
                } else {
                    // mPlaceName is set only by the workspace listener, so a message is shown only
                    // after the org's data has loaded.
                    if (mPlaceName != null){
                        String sentTime = GetMsgTime.getMsgTime(time);
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        showMessage("Notification From " + mPlaceName, sentTime, mCurrentMessage, messageTv,
                                messageSentTime ,dialogView);
                        // Marks the shown message as read; the listener compares against this
                        // value to keep the icon hidden on later snapshots.
                        sharedPreferences.edit().putString("messageTwo", mCurrentMessage).apply();
                    }
                }
            }
        });

        mEnterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOnline()) {
                    // The "Change" label means the slot is locked to a saved org; any other label
                    // means the fields are being submitted.
                    if (!mEnterBtn.getText().equals("Change")) {
                        // The saved key, since a refused entry leaves the typed id in mEmailTwo.
                        mEmailTwo = sharedPreferences.getString("mEmailTwo", null);
                        // When an org was already saved, this device's token is taken out of both
                        // of its lists before switching, so the old org stops notifying this
                        // device.
                        if (mEmailTwo != null) {
                            progressBar.setVisibility(View.VISIBLE);
                            // Null values in updateChildren delete those paths, and both deletions
                            // go in one multi-path update that succeeds or fails as a whole.
                            Map mute = new HashMap();
                            mute.put(mEmailTwo + "/unMute/" + device_token + "/", null);
                            mute.put(mEmailTwo + "/mute" + "/" + device_token + "/", null);
                            // The next org always starts unmuted, which matches setToken filing
                            // the token under unMute.
                            sharedPreferences.edit().putString("isTwoChecked", "false").apply();
                            mNotificationDatabase.updateChildren(mute, new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(DatabaseError databaseError,
                                                       @NonNull DatabaseReference databaseReference) {
                                    if (databaseError == null) {
                                        // The new id is saved only after the old registration is
                                        // gone; on failure the old slot stays as it was.
                                        changeNumber();
                                    } else {
                                        Toast.makeText(getActivity(), "No internet connection", Toast.LENGTH_LONG).show();
                                    }
                                    progressBar.setVisibility(View.INVISIBLE);
                                }
                            });

                        } else {
                            // No org was saved, so there is no remote token to remove first.
                            changeNumber();
                        }

                    } else {

                        // Only unlocks the fields and restores the Enter label. The saved slot and
                        // its listener keep running until Enter saves a new id.
                        if (mEmailTwo != null) {

                            mEmailTx.setEnabled(true);
                            mMyTktTx.setEnabled(true);
                            mDomainTx.setEnabled(true);
                            mEnterBtn.setText(R.string.enter);
                        }
                    }
                } else {
                    Toast.makeText(getActivity(), "No internet connection", Toast.LENGTH_LONG).show();
                }
            }
        });

        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On Lollipop and later the dialog uses the Material alert theme; apart from that,
                // both branches behave the same.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    new android.support.v7.app.AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Dialog_Alert)
                            .setTitle("Are you sure?")
                            .setMessage("Do you want to delete this Org information?")
                            .setIcon(android.R.drawable.stat_sys_warning)
                            .setPositiveButton("yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if (isOnline()) {
                                        // Re-reads the saved key because mEmailTwo may hold a raw
                                        // typed value left by a refused entry.
                                        mEmailTwo = sharedPreferences.getString("mEmailTwo", null);
                                        if (mEmailTwo != null) {
                                            // Removes this device's token from both lists before
                                            // wiping local data. If the write fails, the local
                                            // slot is kept so deletion can be tried again.
                                            Map mute = new HashMap();
                                            mute.put(mEmailTwo + "/unMute/" + device_token + "/", null);
                                            mute.put(mEmailTwo + "/mute" + "/" + device_token + "/", null);
                                            mNotificationDatabase.updateChildren(mute).addOnCompleteListener(
                                                    new OnCompleteListener<Void>() {
                                                        @Override
                                                        public void onComplete(@NonNull Task<Void> task) {
                                                            if (task.isSuccessful()) {
                                                                resetData();
                                                                mEmailTwo = null;
                                                            } else {
                                                                Toast.makeText(getActivity(),
                                                                        "Can not delete information, please check internet connection", Toast.LENGTH_LONG).show();
                                                            }
                                                        }
                                                    });
                                        } else {
                                            // With no saved org there is nothing registered
                                            // remotely, so only the local data is cleared.
                                            resetData();
                                            mEmailTwo = null;
                                        }
                                    } else {
                                        Toast.makeText(getActivity(), "No internet connection.",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            })
                            .setNegativeButton("no", null).show();
                } else {
                    // Same confirm-then-delete flow as above, with the platform's default dialog
                    // theme.
                    new android.support.v7.app.AlertDialog.Builder(getActivity())
                            .setTitle("Are you sure?")
                            .setMessage("Do you want to delete this Org information?")
                            .setIcon(android.R.drawable.stat_sys_warning)
                            .setPositiveButton("yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if (isOnline()) {
                                        mEmailTwo = sharedPreferences.getString("mEmailTwo", null);
                                        if (mEmailTwo != null) {
                                            Map mute = new HashMap();
                                            mute.put(mEmailTwo + "/unMute/" + device_token + "/", null);
                                            mute.put(mEmailTwo + "/mute" + "/" + device_token + "/", null);
                                            mNotificationDatabase.updateChildren(mute).addOnCompleteListener(
                                                    new OnCompleteListener<Void>() {
                                                        @Override
                                                        public void onComplete(@NonNull Task<Void> task) {
                                                            if (task.isSuccessful()) {
                                                                resetData();
                                                                mEmailTwo = null;
                                                            } else {
                                                                Toast.makeText(getActivity(),
                                                                        "Can not delete information, please check internet connection", Toast.LENGTH_LONG).show();
                                                            }
                                                        }
                                                    });
                                        } else {
                                            resetData();
                                            mEmailTwo = null;
                                        }
                                    } else {
                                        Toast.makeText(getActivity(), "No internet connection.",
                                                Toast.LENGTH_SHORT).show();
                                    }

                                }
                            })
                            .setNegativeButton("no", null).show();
                }
            }
        });

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.user_menu_share_id__btn_id:
                shareId();
                return true;

            case R.id.mute_btn_id:
                // Muting needs a locked, saved org; before one is entered there is no key to move
                // the token under.
                if (mEnterBtn.getText().equals("Change")) {
                    if (isOnline()) {
                        mEmailTwo = sharedPreferences.getString("mEmailTwo", null);
                        // A missing flag reads as "false", so a fresh slot counts as unmuted and
                        // the first tap mutes it.
                        isTwoChecked = sharedPreferences.getString("isTwoChecked", "false");
                        if (isTwoChecked.equals("false")) {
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
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Runs before the menu is shown, so the title always offers the opposite of the stored
        // state.
        isTwoChecked = sharedPreferences.getString("isTwoChecked", "false");
        if (isTwoChecked.equals("false")) {
            menu.findItem(R.id.mute_btn_id).setTitle("Mute this Org");
        } else {
            menu.findItem(R.id.mute_btn_id).setTitle("Unmute this Org");
        }
        menu.findItem(R.id.user_menu_share_id__btn_id).setTitle("Share Org2 id");
    }

    /**
     * Moves the token from unMute to mute with two chained writes: first delete it from unMute,
     * then add it to mute. The flag becomes "true" only after both writes succeed.
     */
    private void doMute() {
        progressBar.setVisibility(View.VISIBLE);
        final Map mute = new HashMap();
        final Map unmute = new HashMap();
        if (mEmailTwo != null) {
            unmute.put(mEmailTwo + "/unMute/" + device_token + "/", null);
            // The leaf is set to true, the same value setToken writes, so the two paths stay
            // alike.
            mute.put(mEmailTwo + "/mute" + "/" + device_token, true);
        }
        mNotificationDatabase.updateChildren(unmute, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                if (databaseError == null) {
                    mNotificationDatabase.updateChildren(mute, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError,
                                               @NonNull DatabaseReference databaseReference) {
                            // The progress bar hides in both outcomes. When the second write fails
                            // there is no toast and the flag stays "false", so the menu still
                            // offers Mute.
                            progressBar.setVisibility(View.INVISIBLE);
                            if (databaseError == null) {
                                sharedPreferences.edit().putString("isTwoChecked", "true").apply();
                                Toast.makeText(getActivity(), "Notification muted",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    // The first write failed, so neither list changed and the flag is left alone.
                    progressBar.setVisibility(View.INVISIBLE);
                    Toast.makeText(getActivity(), "No internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Mirror of doMute, in this order: add the token to unMute first, then delete it from mute.
     * Between the two writes the token sits in both lists.
     */
    private void doUnMute() {
        progressBar.setVisibility(View.VISIBLE);
        final Map mute = new HashMap();
        final Map unmute = new HashMap();
        if (mEmailTwo != null) {
            mute.put(mEmailTwo + "/mute" + "/" + device_token + "/", null);
            unmute.put(mEmailTwo + "/unMute/" + device_token, true);
        }
        mNotificationDatabase.updateChildren(unmute, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                if (databaseError == null) {
                    mNotificationDatabase.updateChildren(mute, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError,
                                               @NonNull DatabaseReference databaseReference) {
                            progressBar.setVisibility(View.INVISIBLE);
                            if (databaseError == null) {
                                // The flag is reset only after both writes succeed, so a failure
                                // leaves the menu offering Unmute.
                                sharedPreferences.edit().putString("isTwoChecked", "false").apply();
                                Toast.makeText(getActivity(), "Notification unmuted",
                                        Toast.LENGTH_SHORT).show();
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
     * Writes this device's token as true under the list matching the stored mute flag, relative to
     * "notification". Nothing is written before the token has come.
     */
    private void setToken() {
        mEmailTwo = sharedPreferences.getString("mEmailTwo", null);
        String isChecked = sharedPreferences.getString("isTwoChecked", "false");
        // Both a saved org and the token are required; whichever of the token and the first
        // snapshot arrives second triggers the write.
        if (mEmailTwo != null && device_token != null) {

            if (isChecked.equals("false")) {
                // Each snapshot rewrites the same true leaf, so repeated calls leave the stored
                // data unchanged.
                mNotificationDatabase.child(mEmailTwo).child("unMute").child(
                        device_token).setValue(true).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // Hides the progress bar that setData showed while waiting for the org's
                        // data.
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                });
            } else {
                mNotificationDatabase.child(mEmailTwo).child("mute").child(
                        device_token).setValue(true).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                });
            }

        }
    }

    /**
     * Loads the slot from preferences. When the saved id, ticket and local part are all present,
     * it locks the form and (re)attaches the workspace listener; otherwise the views are left as
     * they are.
     */
    private void setData() {
        mMyTktTwo = sharedPreferences.getString("mMyTktTwo", null);
        mEmailTwo = sharedPreferences.getString("mEmailTwo", null);
        messageTwo = sharedPreferences.getString("messageTwo", null);
        local_partTwo = sharedPreferences.getString("local_partTwo", null);
        mDomain = sharedPreferences.getString("domainTwo", null);

        if ((mEmailTwo != null) && (mMyTktTwo != null) && (local_partTwo != null)) {
            // Stays visible until setToken finishes, onCancelled runs, or resetData clears the
            // slot.
            progressBar.setVisibility(View.VISIBLE);
            mEmailTx.setText(local_partTwo);
            mMyTktTx.setText(mMyTktTwo);
            mDomainTx.setText(mDomain);
            // Locks the fields and turns the button into "Change", the label the Enter and mute
            // handlers test for.
            mEnterBtn.setText(R.string.change);
            mEmailTx.setEnabled(false);
            mMyTktTx.setEnabled(false);
            mDomainTx.setEnabled(false);
            mCurrentTktMsg.setText(R.string.current_ticket_no);
            // This is a persistent listener. It fires once with the current value and again on
            // every change to this workspace node, until the slot follows another id, is reset or
            // loses its view.
            if (mWorkSpaceListener != null) {
                mOrgWorkSpace.removeEventListener(mWorkSpaceListener);
            }
            // The node is looked up by the encoded key, for example "adotbc" for a typed id "a.b"
            // with domain "c".
            mOrgWorkSpace = mWorkSpaceReference.child(mEmailTwo);
            mWorkSpaceListener = mOrgWorkSpace.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // The snapshot maps to DataModel; the value is null when no node exists under
                    // that key, for example when a wrong id was typed.
                    DataModel dataModel = dataSnapshot.getValue(DataModel.class);

                    if (dataModel != null) {
                        if (mEmailTwo != null) {
                            // Registers the token on every snapshot, covering the case where the
                            // token arrived before any org data.
                            setToken();
                            // Once real data has arrived, the Enter mark is cleared so a later
                            // removal of the node does not show the "enter correct id" toast.
                            sharedPreferences.edit().putString("isEnterClicked", null).apply();

                            mCurrentTktMsg.setText(R.string.current_ticket_no);
                            mCurrentTktNo = dataModel.getCurrentTicket();
                            mPlaceName = dataModel.getPlaceName();
                            mCurrentMessage = dataModel.getMessage();

                            // A null or non-numeric ticket counts as 0, which gets the layout's
                            // default text size, 40.
                            try {
                                currentTicketInLong = Long.valueOf(mCurrentTktNo);
                            } catch (Exception e) {
                                currentTicketInLong = 0L;
                            }

                            // Shrinks the text as digits grow: below 1000 gives 40, 1000–9999
                            // gives 30, and 10000 and up gives 20.
                            if (currentTicketInLong < 1000) {
                                mCurrentTktNoView.setTextSize(40);//set views text sizes
                            }

                            if ((currentTicketInLong < 10000) && (currentTicketInLong > 999)) {
                                mCurrentTktNoView.setTextSize(30);//set views text sizes
                            }

                            if (currentTicketInLong > 9999) {
                                mCurrentTktNoView.setTextSize(20);//set views text sizes
                            }
                            mCurrentTktNoView.setText(mCurrentTktNo);// set current tkt num
                            mPlaceNameView.setText(mPlaceName);

                            // getTime returns a boxed value, and the null check avoids unboxing a
                            // missing field into the primitive field.
                            if (dataModel.getTime() != null) {
                                time = dataModel.getTime();
                            }

                            if (dataModel.getLastUpdate() != null) {

                                mLastUpdate = dataModel.getLastUpdate();
                                // Formats as 12-hour hour and minutes, AM/PM, short weekday, day
                                // of month and short month name. Locale.US keeps the names in
                                // English.
                                String lastUpdateTimeDate = getDateAndTime(mLastUpdate);

                                mLastUpdateView.setText(lastUpdateTimeDate); // set last update
                            }

                            // The icon shows only for a message that differs from the last one
                            // opened, so reopening the same message keeps it hidden.
                            if (mCurrentMessage != null) {
                                messageTwo = sharedPreferences.getString("messageTwo", null);
                                if ((messageTwo != null) && messageTwo.equals(mCurrentMessage)) {
                                    notificationIconView.setVisibility(View.INVISIBLE);
                                } else {
                                    notificationIconView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                notificationIconView.setVisibility(View.INVISIBLE);
                            }
                        }

                    } else {
                        // A missing node clears the whole slot; directly after Enter this also
                        // produces the "no data found" toast.
                        resetData();
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    // On a cancelled read, such as a permission refusal, only the spinner is
                    // hidden and the views keep their last values.
                    progressBar.setVisibility(View.INVISIBLE);
                }
            });
        }

    }

    /**
     * The timestamp is taken as milliseconds since the epoch and formatted in the device's default
     * time zone.
     */
    private String getDateAndTime(long time) {
        Date date = new Date(time);
        SimpleDateFormat sdf = new SimpleDateFormat("h:mm a EEE d MMM", Locale.US);
        return sdf.format(date);
    }

    /**
     * Validates the typed id in a fixed order: domain, id, ticket, not already in slot One, not
     * already in slot Three, then connectivity. Each failure shows its own toast and saves
     * nothing.
     */
    private void changeNumber() {

        // mEmailTwo temporarily holds the raw local part. Only the encoded key is saved, and
        // setData then re-reads that key from preferences.
        mEmailTwo = mEmailTx.getText().toString().trim();
        mMyTktTwo = mMyTktTx.getText().toString().trim();
        mDomain = mDomainTx.getText().toString().trim();
        String local_partOne = sharedPreferences.getString("local_partOne", null);
        String local_partThree = sharedPreferences.getString("local_partThree", null);
        String domainOne = sharedPreferences.getString("domainOne", null);
        String domainThree = sharedPreferences.getString("domainThree", null);

        if (!TextUtils.isEmpty(mDomain)) {
            if (!TextUtils.isEmpty(mEmailTwo)) {
                if (!TextUtils.isEmpty(mMyTktTwo)) {
                    // Compares raw local part plus domain with the raw pairs saved for the other
                    // slots, not the encoded keys.
                    if (!(mEmailTwo + mDomain).equals(local_partOne + domainOne)) {
                        if (!(mEmailTwo + mDomain).equals(local_partThree + domainThree)) {
                            if (isOnline()) {
                                // Clears the old org's update time so it does not show beside the
                                // new org while the first snapshot loads.
                                mLastUpdateView.setText("");
                                sharedPreferences.edit().putString("mMyTktTwo", mMyTktTwo).apply();
                                // The saved key is encoded for use as a database path, while the
                                // local part and domain are saved raw for display and sharing.
                                sharedPreferences.edit().putString("mEmailTwo", getSmoothEmail(mEmailTwo + mDomain)).apply();
                                sharedPreferences.edit().putString("local_partTwo", mEmailTwo).apply();
                                sharedPreferences.edit().putString("domainTwo", mDomain).apply();
                                // Marks this as a fresh Enter, so resetData can tell the user when
                                // no org exists under the typed id.
                                sharedPreferences.edit().putString("isEnterClicked", "yes").apply();
                                // setData removes the previous org's listener before following the
                                // new key.
                                setData();
                            } else {
                                Toast.makeText(getActivity(), "No internet connection", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getActivity(), "Already registered in Org 3", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), "Already registered in Org 1", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), "Please enter your ticket number", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getActivity(), "Please enter Org id", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(), "Please enter domain name", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Hides the new-message icon and shows the message with its sent time. The dialog can be
     * closed only with OK, and the views passed in belong to dialogView.
     */
    private void showMessage(String title, String time, String message, TextView messageTv,
                             TextView messageSentTime ,View dialogView){
        notificationIconView.setVisibility(View.INVISIBLE);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle(title);
        alertDialog.setView(dialogView);
        messageTv.setText(message);
        messageSentTime.setText(time);
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton("OK", null);
        alertDialog.create().show();
    }

    /**
     * Removes the listener first so no later snapshot refills the views. It then clears every
     * "Two" key, resets the flag to unmuted and restores the empty form with the default domain
     * text.
     */
    private void resetData(){
        if (mWorkSpaceListener != null) {
            mOrgWorkSpace.removeEventListener(mWorkSpaceListener);
        }
        sharedPreferences.edit().putString("mMyTktTwo", null).apply();
        sharedPreferences.edit().putString("mEmailTwo", null).apply();
        sharedPreferences.edit().putString("local_partTwo", null).apply();
        sharedPreferences.edit().putString("domainTwo", null).apply();
        sharedPreferences.edit().putString("messageTwo", null).apply();
        sharedPreferences.edit().putString("isTwoChecked", "false").apply();
        mMyTktTwo = null;
        mEmailTwo = null;
        messageTwo = null;
        mDomain = null;
        local_partTwo = null;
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
        mCurrentTktNoView.setText("0");
        mEnterBtn.setText(R.string.enter);
        // The toast appears only when the reset came straight after an Enter press, and the mark
        // is then cleared.
        String isEnterClicked = sharedPreferences.getString("isEnterClicked", null);
        if ((isEnterClicked != null) && isEnterClicked.equals("yes")){
            Toast.makeText(getActivity(),
                    "No data found, enter correct id", Toast.LENGTH_LONG).show();
            sharedPreferences.edit().putString("isEnterClicked", null).apply();
        }
    }

    /**
     * Shows the "no new message" layout in a dialog with a single OK button.
     */
    private void showNoNewMessage(){
        View dialogView = View.inflate(getActivity(),
                R.layout.positive_btn_alert_layout, null);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setView(dialogView);
        alertDialog.setPositiveButton("OK", null);
        alertDialog.create().show();
    }

    /**
     * Shares the raw id the user typed, not the encoded key, and needs the place name from a
     * loaded snapshot.
     */
    private void shareId(){
        String local_part = sharedPreferences.getString("local_partTwo", null);
        String domain = sharedPreferences.getString("domainTwo", null);
        String name = mPlaceName;
        // Built before the null checks, but only used once all three values are known to be
        // non-null.
        String id = local_part + domain;
        if (local_part != null){
            if (domain != null){
                if (name != null) {
                    try {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT,"Free! app");
                        String body = "Free! app id"+":\n" + id + " is the id of " + name + ". Use it to get ticket update.";
                        shareIntent.putExtra(Intent.EXTRA_TEXT, body);
                        startActivity(Intent.createChooser(shareIntent,"Share id via"));
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), "Sorry, an error occurred",
                                Toast.LENGTH_LONG).show();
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
     * Replaces the characters that Realtime Database keys cannot contain (., #, $, [, ]) and the
     * slash, which would split the path. For example "a.b/c" becomes "adotbfSlashc".
     */
    private String getSmoothEmail (String mail) {
        mail = mail.replace(".", "dot");
        mail = mail.replace("#", "hash");
        mail = mail.replace("$", "dollar");
        mail = mail.replace("/", "fSlash");
        mail = mail.replace("[", "lBracket");
        mail = mail.replace("]", "rBracket");
        return mail;
    }

    /**
     * Reports whether a network is connected or connecting. It does not check whether the database
     * can actually be reached.
     */
    private boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = null;
        if (cm != null) {
            netInfo = cm.getActiveNetworkInfo();
        }
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Removes the listener so snapshots arriving after the view is gone do not update detached
     * views.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView follows the saved id again through setData.
        if (mWorkSpaceListener != null) {
            mOrgWorkSpace.removeEventListener(mWorkSpaceListener);
        }
    }
}
