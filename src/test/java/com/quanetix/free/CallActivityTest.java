/*
 * Robolectric tests of the org's calling flow: CallActivity's next-ticket button, its number
 * display and onStart routing, ChangeTicket, MessageActivity and the org menu. Each test starts
 * signed out, with empty prefs and a new email. Where an org with saved details is needed, it
 * seeds the database through orgWithDetails. Results are read back from the database, prefs,
 * toasts and the next started intent, and database checks come after idle().
 */
package com.quanetix.free;

import static com.quanetix.free.TestSupport.idle;
import static com.quanetix.free.TestSupport.key;
import static com.quanetix.free.TestSupport.prefs;
import static com.quanetix.free.TestSupport.read;
import static com.quanetix.free.TestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {

    /**
     * Set anew in setUp for every test; every database path the tests read or write is built from
     * its key.
     */
    private String email;

    @Before
    public void setUp() {
        // Signing out and clearing prefs keeps a user, a stored ticket, hasInfo or serveAs from an
        // earlier test out of this one.
        FirebaseAuth.getInstance().signOut();
        prefs().edit().clear().commit();
        email = TestSupport.uniqueEmail();
    }

    // A verified org whose details were saved by OrgInfoActivity.
    private void orgWithDetails() {
        TestSupport.signedInVerifiedOrg(email, "secret1", "Clinic");
        Map<String, Object> org = new HashMap<>();
        org.put("Org/" + key(email) + "/org", "Clinic");
        org.put("workSpace/" + key(email) + "/org", "Clinic");
        org.put("workSpace/" + key(email) + "/currentTicket", "0");
        // One updateChildren from the root writes all three paths in a single call; currentTicket
        // is stored as the String "0", not a number.
        FirebaseDatabase.getInstance().getReference().updateChildren(org);
        idle();
    }

    private static CallActivity call() {
        return start(CallActivity.class);
    }

    private static Intent next(Activity a) {
        // Robolectric removes the intent it returns, so repeated calls yield successive intents
        // and null once none is left.
        return shadowOf(a).getNextStartedActivity();
    }

    private static String ticket(Activity a) {
        return ((TextView) a.findViewById(R.id.call_current_no_lbl_id)).getText().toString();
    }

    private static float size(Activity a) {
        return ((TextView) a.findViewById(R.id.call_current_no_lbl_id)).getTextSize();
    }

    /**
     * getTextSize reports pixels, so expected sp sizes are converted with the app's display
     * metrics before comparing.
     */
    private static float sp(int v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, v,
                RuntimeEnvironment.getApplication().getResources().getDisplayMetrics());
    }

    private static void clickNext(Activity a) {
        a.findViewById(R.id.call_next_btn_id).performClick();
        // Clicking starts a database write, so idle() must follow before the written ticket or the
        // label is checked.
        idle();
    }

    // Next: workSpace/<key>/currentTicket = stored + 1, lastUpdate = time of write, shown and stored.
    @Test
    public void callNextWritesTicketShowsAndStoresIt() {
        orgWithDetails();
        // Stored 41 is shown on start; the click adds one, so 42 must appear in the database, the
        // label and prefs.
        prefs().edit().putString("mCurrentTicketNo", "41").commit();
        CallActivity a = call();
        assertEquals("41", ticket(a));
        long before = System.currentTimeMillis();
        clickNext(a);
        DataSnapshot ws = read("workSpace/" + key(email));
        assertEquals("42", ws.child("currentTicket").getValue(String.class));
        long at = ws.child("lastUpdate").getValue(Long.class);
        // lastUpdate must fall between the clock reading taken before the click and the one taken
        // after it.
        assertTrue(at >= before && at <= System.currentTimeMillis());
        assertEquals("42", ticket(a));
        assertEquals("42", prefs().getString("mCurrentTicketNo", null));
        assertEquals("Called", ShadowToast.getTextOfLatestToast());
        // Checked after the write completes, so the button must be enabled again by then.
        assertTrue(a.findViewById(R.id.call_next_btn_id).isEnabled());
    }

    // Text size by digit count, on start and after a call, around 99/100, 999/1000, 9999/10000.
    @Test
    public void textSizeFollowsDigitCount() {
        orgWithDetails();
        // Parallel with sizes: 2 digits 50sp, 3 digits 40, 4 digits 35, 5 digits 30; each pair
        // sits on either side of a digit-count boundary.
        String[] stored = {"99", "100", "999", "1000", "9999", "10000"};
        int[] sizes = {50, 40, 40, 35, 35, 30};
        for (int i = 0; i < stored.length; i++) {
            prefs().edit().putString("mCurrentTicketNo", stored[i]).commit();
            // The stored string labels a failure, and a 0.01 pixel delta absorbs float rounding.
            assertEquals(stored[i], sp(sizes[i]), size(call()), 0.01f);
        }
        // Each start value is the largest with its digit count, so one call rolls it over (99 to
        // 100 gives 40sp) and the size must follow after the call too.
        String[] before = {"99", "999", "9999"};
        int[] after = {40, 35, 30};
        for (int i = 0; i < before.length; i++) {
            prefs().edit().putString("mCurrentTicketNo", before[i]).commit();
            CallActivity a = call();
            clickNext(a);
            assertEquals(before[i], sp(after[i]), size(a), 0.01f);
        }
    }

    // onStart: no details -> OrgInfoActivity; unverified email -> signed out, OrgAccountActivity.
    @Test
    public void onStartSendsOrgWithoutDetailsOrUnverifiedAway() {
        TestSupport.signedInVerifiedOrg(email, "secret1", "Clinic");
        // hasInfo is set but no Org node exists for this org, so the flag must be cleared and
        // OrgInfoActivity opened.
        prefs().edit().putString("hasInfo", "hasInfo").commit();
        CallActivity a = call();
        assertEquals(OrgInfoActivity.class.getName(), next(a).getComponent().getClassName());
        assertNull(prefs().getString("hasInfo", null));
        assertTrue(a.isFinishing());

        // Creating a second account signs it in in place of the verified org; its email is
        // unverified, so CallActivity must sign out and open OrgAccountActivity.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(TestSupport.uniqueEmail(), "secret1");
        idle();
        a = call();
        assertEquals(OrgAccountActivity.class.getName(), next(a).getComponent().getClassName());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    // Offline: the call is refused with a toast and nothing is written or stored.
    @Test
    public void callNextOffline() {
        orgWithDetails();
        CallActivity a = call();
        // Taken offline only after the screen has started, so loading works and only the call is
        // refused.
        TestSupport.offline();
        clickNext(a);
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        assertEquals("0", read("workSpace/" + key(email) + "/currentTicket").getValue(String.class));
        assertEquals("0", ticket(a));
        // No stored ticket either: setUp cleared prefs and the refused call must not add one.
        assertNull(prefs().getString("mCurrentTicketNo", null));
    }

    // Menu -> ChangeTicket: shows the stored number, writes the typed one, back to CallActivity.
    @Test
    public void changeTicketNumber() {
        orgWithDetails();
        prefs().edit().putString("mCurrentTicketNo", "12").commit();
        CallActivity c = call();
        shadowOf(c).clickMenuItem(R.id.org_menu_change_ticket_number_id);
        // The intent captured from the menu click is used to launch ChangeTicket, as the app
        // would.
        ChangeTicket a = start(ChangeTicket.class, next(c));
        assertEquals("12", ((TextView) a.findViewById(R.id.change_tkt_current_no_id)).getText().toString());
        ((EditText) a.findViewById(R.id.change_tkt_tx_id)).setText("007");
        long before = System.currentTimeMillis();
        a.findViewById(R.id.change_tkt_btn_id).performClick();
        idle();
        DataSnapshot ws = read("workSpace/" + key(email));
        assertEquals("7", ws.child("currentTicket").getValue(String.class));
        assertTrue(ws.child("lastUpdate").getValue(Long.class) >= before);
        assertEquals("7", prefs().getString("mCurrentTicketNo", null));
        assertEquals("Ticket number changed successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(CallActivity.class.getName(), next(a).getComponent().getClassName());
    }

    // ChangeTicket: an empty number and no connection are refused, nothing written.
    @Test
    public void changeTicketRefusals() {
        orgWithDetails();
        ChangeTicket a = start(ChangeTicket.class,
                new Intent(RuntimeEnvironment.getApplication(), ChangeTicket.class));
        // The empty field is refused without idle(), since no asynchronous work starts.
        a.findViewById(R.id.change_tkt_btn_id).performClick();
        assertEquals("Invalid ticket number", ShadowToast.getTextOfLatestToast());
        TestSupport.offline();
        ((EditText) a.findViewById(R.id.change_tkt_tx_id)).setText("5");
        a.findViewById(R.id.change_tkt_btn_id).performClick();
        idle();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        assertEquals("0", read("workSpace/" + key(email) + "/currentTicket").getValue(String.class));
        // Null means no activity was started by either refused click.
        assertNull(next(a));
    }

    // Send button -> MessageActivity: trimmed message and its time go to workSpace/<key>.
    @Test
    public void sendMessageToFollowers() {
        orgWithDetails();
        CallActivity c = call();
        c.findViewById(R.id.call_send_not_btn_id).performClick();
        MessageActivity a = start(MessageActivity.class, next(c));
        ((TextView) a.findViewById(R.id.message_tx_id)).setText("  Doctor is in  ");
        long before = System.currentTimeMillis();
        a.findViewById(R.id.message_send_btn_id).performClick();
        idle();
        DataSnapshot ws = read("workSpace/" + key(email));
        assertEquals("Doctor is in", ws.child("message").getValue(String.class));
        long at = ws.child("time").getValue(Long.class);
        assertTrue(at >= before && at <= System.currentTimeMillis());
        // The org child written by orgWithDetails survives, because the message write merges
        // instead of replacing the node.
        assertEquals("Clinic", ws.child("org").getValue(String.class));
        assertEquals("Message sent", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    // MessageActivity: an empty (blank) message and no connection are refused, nothing written.
    @Test
    public void sendMessageRefusals() {
        orgWithDetails();
        MessageActivity a = start(MessageActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class));
        TextView tx = a.findViewById(R.id.message_tx_id);
        // A message of spaces only must be refused like an empty one.
        tx.setText("   ");
        a.findViewById(R.id.message_send_btn_id).performClick();
        assertEquals("Please enter a message", ShadowToast.getTextOfLatestToast());
        TestSupport.offline();
        tx.setText("Closed today");
        a.findViewById(R.id.message_send_btn_id).performClick();
        idle();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        assertFalse(read("workSpace/" + key(email) + "/message").exists());
        // A refused send leaves the screen open.
        assertFalse(a.isFinishing());
    }

    // The org menu routes each item to its screen, share sheet, dialog or the background.
    @Test
    public void orgMenuRouting() {
        orgWithDetails();
        CallActivity a = call();
        shadowOf(a).clickMenuItem(R.id.org_menu_share_btn_id);
        // Share opens a chooser, whose EXTRA_INTENT holds the actual share intent with the text.
        Intent share = next(a).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.quanetix.free"));
        shadowOf(a).clickMenuItem(R.id.org_menu_share_id_id);
        share = next(a).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(email + " is the id of Clinic"));
        // items and screens are parallel arrays; each click must start the screen at the same
        // index.
        int[] items = {R.id.org_menu_about_id, R.id.org_menu_faq_btn_id, R.id.org_menu_feedback_btn_id,
                R.id.org_menu_manage_acc_id, R.id.org_menu_change_ticket_number_id};
        Class<?>[] screens = {About.class, FAQActivity.class, FeedbackActivity.class,
                ManageAccountActivity.class, ChangeTicket.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(a).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), next(a).getComponent().getClassName());
        }
        shadowOf(a).clickMenuItem(R.id.org_menu_minimize_app_id);
        // Minimize moves the task to the back; the test checks that flag.
        assertTrue(shadowOf(a).isTaskMovedToBack());
        shadowOf(a).clickMenuItem(R.id.org_menu_serve_as_user_id);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("user", prefs().getString("serveAs", null));
        assertEquals(UserActivity.class.getName(), next(a).getComponent().getClassName());
    }
}
