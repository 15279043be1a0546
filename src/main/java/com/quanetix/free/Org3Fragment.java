/*
 * Lets the user follow one org queue, the third slot, by typing an id, a domain and their own
 * ticket number, and shows that org's live current ticket, name, last update time and newest
 * message. The typed parts are saved in SharedPreferences under keys ending in Three, and setData
 * turns the saved key into a Realtime Database listener on workSpace/<key>, whose updates fill the
 * views or, when the node is missing, call resetData to clear the slot. The device's instance id
 * token is subscribed under notification/<key>/unMute or notification/<key>/mute, and the mute
 * menu item, the Enter/Change button and the delete button move it between those branches or
 * remove it. Since the token and the org data arrive in either order, setToken runs from both
 * callbacks and writes nothing until both the key and the token exist.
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
 * A simple {@link Fragment} subclass.
 */
public class Org3Fragment extends Fragment{
    /**
     * Views filled from the org's workSpace node; mDomainTx holds the domain typed after the id.
     */
    private TextView mPlaceNameView,mCurrentTktMsg,mCurrentTktNoView,mLastUpdateView,
            mDomainTx;
    /**
     * The mute item picked last, kept so the completion callbacks in doMute and doUnMute can
     * retitle it.
     */
    private MenuItem menuItem;
    /**
     * isThreeChecked holds the strings "true" or "false", not a boolean. "false" (also the
     * default) means not muted. mEmailThree is the key under workSpace and notification once
     * loaded, but holds the raw typed local part after changeNumber refuses an entry.
     */
    private String isThreeChecked,device_token,mEmailThree, mMyTktThree,messageThree,
            mCurrentTktNo,mDomain,local_partThree, mPlaceName,mCurrentMessage;
    /**
     * Roots of the workSpace and notification trees, both set in onCreateView; per-org paths are
     * built below them from the sanitized key.
     */
    private DatabaseReference mNotificationDatabase,mWorkSpaceReference;
    // The org node this slot follows and its live listener, removed when the slot stops following.
    private DatabaseReference mOrgWorkSpace;
    private ValueEventListener mWorkSpaceListener;
    /**
     * mLastUpdate is a millisecond timestamp shown through getDateAndTime; currentTicketInLong is
     * the parsed ticket, 0 when parsing fails, used only to pick a text size.
     */
    private Long mLastUpdate,currentTicketInLong;
    private EditText mEmailTx,mMyTktTx;
    private ProgressBar progressBar;
    private ImageView notificationIconView;
    private Button mEnterBtn;
    /**
     * The message time from the org node, passed to GetMsgTime when the message dialog opens; it
     * stays 0 until a snapshot carries a time and keeps its old value when a later one has none.
     */
    private long time;
    /**
     * Private preferences file "com.quanetix.free", assigned in onCreateView, so every method that
     * reads it needs the view to have been created first.
     */
    private SharedPreferences sharedPreferences;

    public Org3Fragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the host does not call onCreateOptionsMenu, onPrepareOptionsMenu or
        // onOptionsItemSelected on this fragment.
        setHasOptionsMenu(true);
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.user_fragment_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The title is read from preferences each time the menu is shown, since doMute, doUnMute,
        // resetData and the Enter handler all change the flag; any value other than "false" counts
        // as muted.
        isThreeChecked =sharedPreferences.getString("isThreeChecked","false");
        if(isThreeChecked.equals("false")){
            menu.findItem(R.id.mute_btn_id).setTitle("Mute this Org");
        }else{
            menu.findItem(R.id.mute_btn_id).setTitle("Unmute this Org");
        }
        menu.findItem(R.id.user_menu_share_id__btn_id).setTitle("Share Org3 id");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case R.id.mute_btn_id:
                menuItem = item;
                // Muting acts only when the button text equals "Change"; setData and the Enter
                // handler switch that button between R.string.change and R.string.enter, and
                // without a loaded id there is no key to subscribe under.
                if(mEnterBtn.getText().equals("Change")){
                    if(isOnline()){
                        // The key and mute flag are reloaded from preferences because mEmailThree
                        // may hold the raw typed id after a refused entry, and doMute and doUnMute
                        // build their paths from it.
                        mEmailThree = sharedPreferences.getString("mEmailThree",null);
                        isThreeChecked =sharedPreferences.getString("isThreeChecked","false");
                        if(isThreeChecked.equals("false")){
                            doMute();
                        }else{
                            doUnMute();
                        }
                    }else{
                        Toast.makeText(getActivity(), "No internet connection", Toast.LENGTH_SHORT).show();
                    }
                }else{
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_user,container,false);
        mPlaceNameView = rootView.findViewById(R.id.frag_org_name_id);
        mCurrentTktMsg = rootView.findViewById(R.id.frag_current_tkt_msg_id);
        mCurrentTktNoView = rootView.findViewById(R.id.frag_current_tkt_no_view_id);
        ImageButton messageIconButton = rootView.findViewById(R.id.frag_message_icon_id);
        mLastUpdateView = rootView.findViewById(R.id.frag_update_time_view_id);
        notificationIconView =rootView.findViewById(R.id.frag_notification_icon_id);
        mEmailTx =rootView.findViewById(R.id.frag_email_tx_id);
        mMyTktTx =rootView.findViewById(R.id.frag_my_tkt_no_tx);
        mEnterBtn =rootView.findViewById(R.id.frag_enter_btn_id);
        ImageButton deleteIButton =rootView.findViewById(R.id.frag_delete_btn_id);
        mDomainTx =rootView.findViewById(R.id.frag_e_domain_tx_id);
        progressBar =rootView.findViewById(R.id.number_progressbar_id);

        // device_token becomes the last segment of every subscription path under notification;
        // setToken skips writing while it is null.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(getActivity(), new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                device_token = instanceIdResult.getToken();
                // The org's data may have come first, before the token could be registered.
                if(mPlaceName != null){
                    setToken();
                }
            }
        });

        mWorkSpaceReference = FirebaseDatabase.getInstance().getReference().child("workSpace");
        mNotificationDatabase = FirebaseDatabase.getInstance().getReference().child("notification");
        sharedPreferences = getActivity().getSharedPreferences("com.quanetix.free", Context.MODE_PRIVATE);

        // Clearing isEnterClicked before setData means a restored id whose node no longer exists
        // is reset silently; only an id just entered through changeNumber gets the "No data found"
        // toast from resetData.
        sharedPreferences.edit().putString("isEnterClicked",null).apply();
        // Restores the saved slot, if there is a complete one, and starts listening to it.
        setData();

        messageIconButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View dialogView = View.inflate(getActivity(), R.layout.user_msg_dialog_layout,null);
                ScrollView scrollView = dialogView.findViewById(R.id.user_msg_dialog_scroll_id);
                TextView dialogMsgTx = dialogView.findViewById(R.id.custom_alert_message_id);
                TextView dialogSentTimeTx = dialogView.findViewById(R.id.custom_alert_sent_time_id);

                // mCurrentMessage is null before the first snapshot and after resetData, so in
                // both cases the empty-message dialog is shown.
                if(mCurrentMessage == null){
                    showNoNewMessage();
                }else {
                    // The message is shown only while the org's name is known; with a message but
                    // no name the click does nothing.
                    if (mPlaceName != null) {
                        String msgTime = GetMsgTime.getMsgTime(time);
                        scrollView.fullScroll(View.FOCUS_DOWN);
                        showMessage("Notification From " + mPlaceName, msgTime, mCurrentMessage, dialogMsgTx, dialogSentTimeTx, dialogView);
                        // Saving the shown message marks it as read: the listener compares
                        // messageThree with each new message to decide whether the notification
                        // icon appears, so a later different text shows the icon again.
                        sharedPreferences.edit().putString("messageThree", mCurrentMessage).apply();
                    }
                }
            }
        });

        mEnterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isOnline()){
                    // In the "Enter" state, the old id's subscription is removed before
                    // changeNumber overwrites mEmailThree. The paths below must be built from the
                    // old key, the saved one, since a refused entry leaves the typed id here.
                    if(!mEnterBtn.getText().equals("Change")){
                        mEmailThree = sharedPreferences.getString("mEmailThree",null);
                        if(mEmailThree != null) {
                            progressBar.setVisibility(View.VISIBLE);
                            // A null value in updateChildren deletes that path, so both this
                            // device's unMute and mute entries are removed in one write, whichever
                            // of them exists.
                            Map muteMap = new HashMap();
                            muteMap.put(mEmailThree+"/unMute/"+device_token+"/",null);
                            muteMap.put(mEmailThree+"/mute/"+device_token+"/",null);

                            // The new id starts unmuted, so the flag is reset here before
                            // changeNumber and setData subscribe the token again under unMute.
                            sharedPreferences.edit().putString("isThreeChecked","false").apply();

                            // changeNumber runs only after the old subscription is gone; on
                            // failure the old id stays saved and the fields keep their typed
                            // values.
                            mNotificationDatabase.updateChildren(muteMap, new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                                    if(databaseError == null) {
                                        changeNumber();
                                    }else{
                                        Toast.makeText(getActivity(), "No internet connection.", Toast.LENGTH_LONG).show();
                                    }
                                    progressBar.setVisibility(View.INVISIBLE);
                                }
                            });
                        }else{
                            // With no saved key there is nothing to unsubscribe, so the entry goes
                            // straight to validation.
                            changeNumber();
                        }
                    }else{
                        // In the "Change" state a click only unlocks the three fields and turns
                        // the button back to Enter; nothing is written until Enter is clicked
                        // again, and with no loaded key the click does nothing.
                        if(mEmailThree != null) {
                            mEmailTx.setEnabled(true);
                            mMyTktTx.setEnabled(true);
                            mDomainTx.setEnabled(true);
                            mEnterBtn.setText(R.string.enter);
                        }
                    }
                }else{
                    Toast.makeText(getActivity(), "No internet connection.", Toast.LENGTH_LONG).show();
                }
            }
        });

        deleteIButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                android.support.v7.app.AlertDialog.Builder builder;

                // Lollipop and later get the Material alert dialog theme; older versions use the
                // builder's default theme.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                    builder = new android.support.v7.app.AlertDialog.Builder(getActivity(),android.R.style.Theme_Material_Dialog_Alert);

                }else{
                    builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
                }
                builder.setTitle("Are you sure?")
                        .setMessage("Do you want to delete this Org information?")
                        .setIcon(android.R.drawable.stat_sys_warning)
                        .setPositiveButton("yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if(isOnline()){
                                    // The saved key is read rather than the field, since the field
                                    // may hold the typed id of a refused entry.
                                    mEmailThree = sharedPreferences.getString("mEmailThree",null);
                                    if(mEmailThree != null) {
                                        Map muteMap = new HashMap();
                                        muteMap.put(mEmailThree + "/unMute/" + device_token+"/", null);
                                        muteMap.put(mEmailThree + "/mute/" + device_token+"/", null);

                                        // The slot is cleared locally only after both
                                        // subscriptions are deleted on the server; on failure
                                        // nothing is reset, so the user can retry.
                                        mNotificationDatabase.updateChildren(muteMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                if(task.isSuccessful()){
                                                    resetData();
                                                    mEmailThree = null;

                                                }else{
                                                    Toast.makeText(getActivity(), "Can not delete information, please check internet connection.", Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        });
                                    }else{
                                        // Without a saved key there is no subscription path to
                                        // delete, so only the local state is cleared.
                                        resetData();
                                        mEmailThree = null;
                                    }
                                }else{
                                    Toast.makeText(getActivity(), "No internet connection.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                        .setNegativeButton("no",null)
                        .show();

            }
        });
        return rootView;
    }
    /**
     * Validates the three fields in the order domain, id, ticket, then refuses an id plus domain
     * equal to the saved pair of slot one or two; each refusal picks one toast, shown once at the
     * end. On acceptance it saves the ticket, the typed parts and the sanitized key and calls
     * setData, which starts the listener.
     */
    private void changeNumber(){
        // mEmailThree is overwritten with the raw local part; it holds the sanitized key again
        // only when setData or another method reloads it from preferences.
        mEmailThree = mEmailTx.getText().toString().trim();
        mMyTktThree = mMyTktTx.getText().toString().trim();
        mDomain = mDomainTx.getText().toString().trim();

        Toast toast = null;
        if(!TextUtils.isEmpty(mDomain)) {
            if (!TextUtils.isEmpty(mEmailThree)) {
                if (!TextUtils.isEmpty(mMyTktThree)) {
                    String local_partOne = sharedPreferences.getString("local_partOne", null);
                    String local_partTwo = sharedPreferences.getString("local_partTwo", null);
                    String domainOne = sharedPreferences.getString("domainOne",null);
                    String domainTwo = sharedPreferences.getString("domainTwo",null);

                    // Id and domain are joined without a separator, the same way the other two
                    // slots' pairs are joined here, so the check compares whole ids.
                    if (!(mEmailThree + mDomain).equals(local_partOne + domainOne)) {
                        if (!(mEmailThree + mDomain).equals(local_partTwo + domainTwo)) {
                            if (isOnline()) {
                                mLastUpdateView.setText("");
                                sharedPreferences.edit().putString("mMyTktThree", mMyTktThree).apply();
                                // The key used in database paths is the sanitized id plus domain,
                                // while local_partThree and domainThree keep what was typed, for
                                // refilling the fields and for shareId.
                                sharedPreferences.edit().putString("mEmailThree", getSmoothEmail(mEmailThree + mDomain)).apply();
                                sharedPreferences.edit().putString("local_partThree", mEmailThree).apply();
                                sharedPreferences.edit().putString("domainThree", mDomain).apply();
                                // Marks a fresh entry so resetData shows "No data found" if the
                                // node does not exist; the listener clears the mark once data
                                // arrives.
                                sharedPreferences.edit().putString("isEnterClicked", "yes").apply();

                                setData();
                            } else {
                                toast = Toast.makeText(getActivity(), "No internet connection.", Toast.LENGTH_SHORT);
                            }
                        } else {
                            toast = Toast.makeText(getActivity(), "Already registered in Org 2.", Toast.LENGTH_LONG);
                        }
                    } else {
                        toast = Toast.makeText(getActivity(), "Already registered in Org 1.", Toast.LENGTH_LONG);
                    }
                } else {
                    toast = Toast.makeText(getActivity(), "Please enter your ticket number.", Toast.LENGTH_SHORT);
                }
            } else {
                toast = Toast.makeText(getActivity(), "Please enter Org id.", Toast.LENGTH_SHORT);
            }
        }else{
            toast = Toast.makeText(getActivity(), "Please enter domain name.", Toast.LENGTH_SHORT);
        }
        if(toast != null) toast.show();
    }
    /**
     * Loads the slot from preferences and, when a complete one exists, locks the fields, shows
     * "Change" and listens to workSpace/<key>. Each change reapplies the whole snapshot to the
     * views and re-subscribes the token; a missing node clears the slot through resetData. With no
     * saved slot nothing changes and no listener is added.
     */
    private void setData(){
        mMyTktThree = sharedPreferences.getString("mMyTktThree",null);
        mEmailThree = sharedPreferences.getString("mEmailThree",null);
        messageThree = sharedPreferences.getString("messageThree",null);
        local_partThree = sharedPreferences.getString("local_partThree",null);
        mDomain = sharedPreferences.getString("domainThree",null);

        // All three must be present; an empty local part counts as no slot, so an incomplete save
        // leaves the fields editable.
        if(mEmailThree != null && mMyTktThree != null && !TextUtils.isEmpty(local_partThree)) {
            progressBar.setVisibility(View.VISIBLE);
            mEmailTx.setText(local_partThree);
            mMyTktTx.setText(mMyTktThree);
            mDomainTx.setText(mDomain);
            mEnterBtn.setText(R.string.change);
            mEmailTx.setEnabled(false);
            mMyTktTx.setEnabled(false);
            mDomainTx.setEnabled(false);
            mCurrentTktMsg.setText(R.string.current_ticket_no);

            // Listens until the slot follows another id, is reset or loses its view.
            if (mWorkSpaceListener != null) {
                mOrgWorkSpace.removeEventListener(mWorkSpaceListener);
            }
            // The listener is kept in a field so resetData, onDestroyView and the next setData
            // call can remove exactly this one.
            mOrgWorkSpace = mWorkSpaceReference.child(mEmailThree);
            mWorkSpaceListener = mOrgWorkSpace.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // getValue maps the snapshot to DataModel; a missing node gives null, which is
                    // treated as an unknown id and clears the slot.
                    @Nullable
                    DataModel dm = dataSnapshot.getValue(DataModel.class);
                    if (dm != null) {
                        if (mEmailThree != null) {
                            // Re-subscribing on every update also covers a token that arrived
                            // before the data; setToken hides the progress bar when its write
                            // completes.
                            setToken();
                            // Data was found, so a later reset is not reported as a wrong id.
                            sharedPreferences.edit().putString("isEnterClicked", null).apply();
                            mCurrentTktMsg.setText(R.string.current_ticket_no);
                            mCurrentTktNo = dm.getCurrentTicket();
                            mPlaceName = dm.getPlaceName();
                            mCurrentMessage = dm.getMessage();
                            // A ticket that is null or not a whole number falls back to 0 and so
                            // gets the largest text size; for example "A12" gives 0 and size 40.
                            try {
                                currentTicketInLong = Long.valueOf(mCurrentTktNo);
                            } catch (Exception e) {
                                currentTicketInLong = 0L;
                            }

                            // For example, 500 gives size 40, 5000 gives 30, and 10000 gives 20.
                            if (currentTicketInLong < 1000) {
                                mCurrentTktNoView.setTextSize(40);
                            }
                            if ((currentTicketInLong < 10000) && (currentTicketInLong > 999)) {
                                mCurrentTktNoView.setTextSize(30);
                            }
                            if (currentTicketInLong > 9999) {
                                mCurrentTktNoView.setTextSize(20);
                            }

                            mCurrentTktNoView.setText(mCurrentTktNo);
                            mPlaceNameView.setText(mPlaceName);

                            // time and mLastUpdate keep their previous values when the snapshot
                            // omits them, and the last-update view is not cleared.
                            if (dm.getTime() != null) {
                                time = dm.getTime();
                            }
                            if (dm.getLastUpdate() != null) {
                                mLastUpdate = dm.getLastUpdate();
                                String lastUpdateDateTime = getDateAndTime(mLastUpdate);
                                mLastUpdateView.setText(lastUpdateDateTime);
                            }
                            // The icon shows when the org has a message that differs from the last
                            // one opened and saved as messageThree, or when none was saved yet; a
                            // matching message or no message hides it.
                            if (mCurrentMessage != null) {
                                messageThree = sharedPreferences.getString("messageThree",null);
                                if (messageThree != null) {
                                    if (messageThree.equals(mCurrentMessage)) {
                                        notificationIconView.setVisibility(View.INVISIBLE);
                                    } else {
                                        notificationIconView.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    notificationIconView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                notificationIconView.setVisibility(View.INVISIBLE);
                            }
                        }

                    }else{
                        // This also clears a slot that was followed earlier, for example when the
                        // org node is removed while listening.
                        resetData();
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    // Only the progress bar is hidden; the views keep whatever the last snapshot
                    // put there.
                    progressBar.setVisibility(View.INVISIBLE);
                }
            });

        }
    }

    /**
     * Writes true at notification/<key>/unMute/<token> or notification/<key>/mute/<token>,
     * depending on isThreeChecked. It reads both values fresh from preferences, and waits for the
     * token.
     */
    private void setToken(){
        // Reloaded here because this also runs from the token callback, when the field may hold a
        // raw typed id.
        mEmailThree = sharedPreferences.getString("mEmailThree",null);
        final String isChecked =sharedPreferences.getString("isThreeChecked","false");

        // Either value missing makes this a no-op; the other callback calls it again once both
        // exist.
        if(mEmailThree!=null && device_token!=null){
            // Only one branch is written; the opposite entry is not removed here, as doMute,
            // doUnMute and the Enter and delete handlers do that.
            if(isChecked.equals("false")){
                mNotificationDatabase.child(mEmailThree).child("unMute").child(device_token)
                        .setValue(true).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                });

            }else{
                mNotificationDatabase.child(mEmailThree).child("mute").child(device_token)
                        .setValue(true).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                });
            }
        }
    }

    /**
     * Stops listening, clears every Three key and the fields, and returns the slot to its empty
     * Enter state with the mute flag at "false". It writes nothing to the database; callers that
     * need the subscription gone delete it first.
     */
    private void resetData(){
        if (mWorkSpaceListener != null) {
            mOrgWorkSpace.removeEventListener(mWorkSpaceListener);
        }
        sharedPreferences.edit().putString("mMyTktThree",null).apply();
        sharedPreferences.edit().putString("mEmailThree",null).apply();
        sharedPreferences.edit().putString("local_partThree",null).apply();
        sharedPreferences.edit().putString("domainThree",null).apply();
        sharedPreferences.edit().putString("messageThree",null).apply();
        sharedPreferences.edit().putString("isThreeChecked","false").apply();
        mMyTktThree = null;
        mEmailThree = null;
        messageThree = null;
        mDomain = null;
        local_partThree = null;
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
        // The domain field is refilled with R.string.gmail_com rather than cleared.
        mDomainTx.setText(R.string.gmail_com);
        notificationIconView.setVisibility(View.INVISIBLE);
        mCurrentTktNoView.setText("0");
        mEnterBtn.setText(R.string.enter);
        // The "No data found" toast appears only when the reset follows a fresh entry marked "yes"
        // by changeNumber, and the mark is then cleared so it shows once.
        String isEnterClicked = sharedPreferences.getString("isEnterClicked",null);
        if(isEnterClicked != null){
            if(isEnterClicked.equals("yes")){
                Toast.makeText(getActivity(), "No data found, enter correct id", Toast.LENGTH_LONG).show();
                sharedPreferences.edit().putString("isEnterClicked",null).apply();
            }
        }
    }

    /**
     * Formats a millisecond epoch timestamp in the device's default time zone as hour, minute,
     * AM/PM, short weekday, day and short month, with no year; Locale.US keeps English names
     * whatever the device language.
     */
    private String getDateAndTime(long value) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("h:mm a EEE d MMM", Locale.US);
        return simpleDateFormat.format(new Date(value));
    }
    /**
     * Moves this device from the unMute branch to the mute branch in two writes, removal first,
     * and the flag and title change only when both succeed. If the first write fails nothing
     * changed; if the second fails the token is in neither branch and the flag stays "false".
     */
    private void doMute() {
        progressBar.setVisibility(View.VISIBLE);
        final Map unMuteMap = new HashMap();
        final Map muteMap = new HashMap();
        if(mEmailThree != null) {
            unMuteMap.put(mEmailThree + "/unMute/" + device_token+"/", null);
            muteMap.put(mEmailThree + "/mute/" + device_token, true);
        }

        mNotificationDatabase.updateChildren(unMuteMap, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                if(databaseError == null) {
                    // The add starts only after the removal succeeded, so this method never leaves
                    // the token in both branches.
                    mNotificationDatabase.updateChildren(muteMap, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                            progressBar.setVisibility(View.INVISIBLE);
                            if(databaseError == null){
                                menuItem.setTitle("Unmute This Org");
                                sharedPreferences.edit().putString("isThreeChecked","true").apply();
                                Toast.makeText(getActivity(), "Notification muted", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }else{
                    progressBar.setVisibility(View.INVISIBLE);
                    Toast.makeText(getActivity(), "No internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    /**
     * The reverse of doMute, but in the other order: true is written under unMute first, then the
     * mute entry is removed. If the second write fails the token sits in both branches and the
     * flag stays "true".
     */
    private void doUnMute() {
        progressBar.setVisibility(View.VISIBLE);
        final Map muteMap = new HashMap();
        final Map unMuteMap = new HashMap();
        if(mEmailThree != null) {
            muteMap.put(mEmailThree + "/mute/" + device_token + "/", null);
            unMuteMap.put(mEmailThree + "/unMute/" + device_token, true);
        }

        // Here unMuteMap holds the add and muteMap the delete, so the add goes first.
        mNotificationDatabase.updateChildren(unMuteMap, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                if(databaseError == null) {
                    mNotificationDatabase.updateChildren(muteMap, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                            progressBar.setVisibility(View.INVISIBLE);
                            if(databaseError == null){
                                menuItem.setTitle("Mute This Org");
                                sharedPreferences.edit().putString("isThreeChecked","false").apply();
                                Toast.makeText(getActivity(), "Notification unmuted", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }else{
                    progressBar.setVisibility(View.INVISIBLE);
                    Toast.makeText(getActivity(), "No internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    /**
     * Shares the id as typed, local part plus domain and not sanitized, together with the org's
     * name through the system share chooser. mPlaceName is set only by the listener, so sharing
     * works only after the org's data has loaded in this view. Any exception from starting the
     * chooser becomes a toast.
     */
    private void shareId() {
        String local_partThree = sharedPreferences.getString("local_partThree",null);
        String domainThree = sharedPreferences.getString("domainThree",null);
        String placeName = mPlaceName;
        // Used only after both parts are checked non-null below.
        String idName = local_partThree+domainThree;
        Toast toast;
        if(local_partThree != null) {
            if (domainThree != null) {
                if (placeName != null) {
                    try {
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Free! app");
                        String shareMessage = "Free! app id:\n" +idName+" is the id of "+ placeName+". Use it to get ticket update.";
                        sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        startActivity(Intent.createChooser(sendIntent, "Share id via"));
                    } catch (Exception e) {
                        toast = Toast.makeText(getActivity(), "Sorry, an error occurred", Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else {
                    toast = Toast.makeText(getActivity(), "Org name not found", Toast.LENGTH_SHORT);
                    toast.show();
                }
            } else {
                toast = Toast.makeText(getActivity(), "Missing correct id", Toast.LENGTH_SHORT);
                toast.show();
            }
        }else{
            toast = Toast.makeText(getActivity(), "Id not found", Toast.LENGTH_SHORT);
            toast.show();
        }
    }
    /**
     * The caller inflates dialogView and passes its two text views; opening the dialog also hides
     * the unread icon, and setCancelable(false) means only OK closes it.
     */
    private void showMessage(String title, String sentTime, String msg, TextView msgTx, TextView sentTimeTx,View dialogView){
        notificationIconView.setVisibility(View.INVISIBLE);
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        alertDialog.setTitle(title);
        alertDialog.setView(dialogView);

        msgTx.setText(msg);
        sentTimeTx.setText(sentTime);

        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton("OK",null);
        AlertDialog newDialog = alertDialog.create();
        newDialog.show();
    }
    /**
     * Shows the positive_btn_alert_layout content with an OK button, used when no message has
     * arrived.
     */
    private void showNoNewMessage(){
        View dialogView =View.inflate(getActivity(),R.layout.positive_btn_alert_layout,null);
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        alertDialog.setView(dialogView);

        alertDialog.setPositiveButton("OK", null);
        AlertDialog newDialog = alertDialog.create();
        newDialog.show();
    }
    /**
     * Counts a connecting network as online; with no connectivity service or no active network it
     * returns false. Every handler that writes to the database checks it first.
     */
    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = null;
        if (cm != null) {
            netInfo = cm.getActiveNetworkInfo();
        }
        return (netInfo != null && netInfo.isConnectedOrConnecting());
    }
    /**
     * Realtime Database keys may not contain '.', '#', '$', '[', ']' or '/', so each becomes a
     * word while '@' and other characters pass through; for example "a.b" plus "x.com" becomes
     * "adotbxdotcom".
     */
    private String getSmoothEmail(String email){
        String smoothEmail = email.replace(".","dot");
        smoothEmail = smoothEmail.replace("#","hash");
        smoothEmail = smoothEmail.replace("$","dollar");
        smoothEmail = smoothEmail.replace("/","fSlash");
        smoothEmail = smoothEmail.replace("[","lBracket");
        smoothEmail = smoothEmail.replace("]","rBracket");
        return smoothEmail;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView follows the saved id again through setData.
        if (mWorkSpaceListener != null) {
            // Stops snapshot callbacks from writing to views released with this view.
            mOrgWorkSpace.removeEventListener(mWorkSpaceListener);
        }
    }
}
