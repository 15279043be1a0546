/*
 * Robolectric tests of UserActivity's three ticket slots, each a page of a ViewPager that follows
 * one org's workSpace node. setUp starts every test signed in anonymously with empty preferences
 * and an instance-id token, and only then builds the activity. Helpers write workSpace fields in
 * one updateChildren call and idle the looper so the app's listeners have run before the asserts.
 * Tests then check the slot's views, the preferences saved per slot and where this device's token
 * sits under notification. Slot helpers move the pager first, so menu actions such as mute and
 * share act on that slot.
 */
package com.quanetix.free;

import static com.quanetix.free.TestSupport.idle;
import static com.quanetix.free.TestSupport.key;
import static com.quanetix.free.TestSupport.prefs;
import static com.quanetix.free.TestSupport.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class UserActivityTest {

    /**
     * Index i of SLOT is the preference-key suffix of slot i, so slot 1 saves its ticket under
     * "mMyTktTwo"; DOMAIN[i] is the domain used for orgs made for slot i.
     */
    private static final String[] SLOT = {"One", "Two", "Three"};
    private static final String[] DOMAIN = {"@gmail.com", "@clinic.co.in", "@shop.org"};
    private UserActivity act;
    /**
     * This device's instance-id token, the child name the app writes under
     * notification/<key>/unMute or mute.
     */
    private String token;

    @Before
    public void setUp() {
        // Sign-out and a cleared preference file keep a slot or account from an earlier test out
        // of this one.
        FirebaseAuth.getInstance().signOut();
        prefs().edit().clear().commit();
        FirebaseAuth.getInstance().signInAnonymously();
        Task<InstanceIdResult> id = FirebaseInstanceId.getInstance().getInstanceId();
        // The instance-id task completes only when the looper runs, so getResult is read after
        // idle.
        idle();
        token = id.getResult().getToken();
        // The activity is built after the token is known, so tests can compare notification paths
        // with it.
        act = Robolectric.buildActivity(UserActivity.class).setup().get();
        idle();
    }

    private View slot(int i) {
        ViewPager pager = act.findViewById(R.id.user_tab_pager_id);
        // Moving without smooth scroll and then idling makes the pager create the page's fragment
        // before it is looked up.
        pager.setCurrentItem(i, false);
        idle();
        // The tag follows the pattern "android:switcher:<pager id>:<position>"; if no fragment has
        // that tag, getView throws NullPointerException.
        return act.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.user_tab_pager_id + ":" + i).getView();
    }

    // An org's workSpace node as OrgInfoActivity and CallActivity write it; returns the org id.
    private static String org(String name, String ticket, int slot) {
        // For slot 1 this gives "org" plus eight characters of a random UUID plus "@clinic.co.in",
        // so no two tests share an org.
        String id = "org" + UUID.randomUUID().toString().substring(0, 8) + DOMAIN[slot];
        write(id, "org", name, "currentTicket", ticket);
        return id;
    }

    /**
     * kv alternates field name and value, so its length must be even; each pair becomes a path
     * under workSpace/<escaped id>.
     */
    private static void write(String id, Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put("workSpace/" + key(id) + "/" + kv[i], kv[i + 1]);
        // All pairs go in one update, so a listener sees, for example, message and time arrive
        // together.
        FirebaseDatabase.getInstance().getReference().updateChildren(m);
        idle();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void enter(View v, String id, String ticket) {
        int at = id.contains("@") ? id.indexOf('@') : id.length();
        ((TextView) v.findViewById(R.id.frag_email_tx_id)).setText(id.substring(0, at));
        ((TextView) v.findViewById(R.id.frag_e_domain_tx_id)).setText(id.substring(at));
        ((TextView) v.findViewById(R.id.frag_my_tkt_no_tx)).setText(ticket);
        v.findViewById(R.id.frag_enter_btn_id).performClick();
        idle();
    }

    private Intent sharedText(int menuId) {
        shadowOf(act).clickMenuItem(menuId);
        idle();
        // The share menu starts a chooser whose EXTRA_INTENT holds the send intent;
        // getNextStartedActivity also consumes that started intent.
        return shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * The latest dialog must be a support AlertDialog, or the cast throws ClassCastException.
     */
    private static void yes() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    // Per slot: id and ticket entered, number, name, last update and size follow the org live;
    // an unread message shows the icon and opens in the dialog; the id is shared.
    @Test
    public void eachSlotFollowsItsOrgLive() {
        // The expected text is formatted here in the JVM's default time zone, so it matches only
        // if the app uses the same pattern, locale and zone.
        long update = 1700000000000L;
        String when = new SimpleDateFormat("h:mm a EEE d MMM", Locale.US).format(new Date(update));
        for (int i = 0; i < 3; i++) {
            String id = org("Clinic " + i, "7", i);
            write(id, "lastUpdate", update);
            View v = slot(i);
            enter(v, id, "12");
            assertEquals("7", text(v, R.id.frag_current_tkt_no_view_id));
            assertEquals("Clinic " + i, text(v, R.id.frag_org_name_id));
            assertEquals(when, text(v, R.id.frag_update_time_view_id));
            assertEquals("Change", text(v, R.id.frag_enter_btn_id));
            assertEquals("12", prefs().getString("mMyTkt" + SLOT[i], null));
            // A successful entry registers the token as unmuted under the org's escaped key.
            assertEquals(Boolean.TRUE, read("notification/" + key(id) + "/unMute/" + token).getValue(Boolean.class));
            TextView number = v.findViewById(R.id.frag_current_tkt_no_view_id);
            // Sizes are read back in sp: five digits give 20, four give 30 and three give 40, so
            // every step changes the digit count or crosses back, and the last step returns to 20.
            String[] tickets = {"10000", "999", "1000", "9999", "10000"};
            float[] sizes = {20, 40, 30, 30, 20};
            for (int t = 0; t < tickets.length; t++) {
                write(id, "currentTicket", tickets[t]);
                assertEquals(tickets[t], number.getText().toString());
                // Dividing pixels by scaledDensity converts the text size back to sp; 0.01 allows
                // for float rounding.
                assertEquals(tickets[t], sizes[t], number.getTextSize()
                        / number.getResources().getDisplayMetrics().scaledDensity, 0.01);
            }
            View icon = v.findViewById(R.id.frag_notification_icon_id);
            assertEquals(View.INVISIBLE, icon.getVisibility());
            // The time is 301 seconds in the past, which shows as "5 minutes ago" in the dialog
            // below.
            write(id, "message", "Come in " + i, "time", System.currentTimeMillis() - 5 * 60000 - 1000);
            assertEquals(View.VISIBLE, icon.getVisibility());
            v.findViewById(R.id.frag_message_icon_id).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Notification From Clinic " + i, shadowOf(dialog).getTitle().toString());
            assertEquals("Come in " + i, ((TextView) dialog.findViewById(R.id.custom_alert_message_id)).getText().toString());
            assertEquals("5 minutes ago", ((TextView) dialog.findViewById(R.id.custom_alert_sent_time_id)).getText().toString());
            // Opening the message in the dialog marks it read, so the icon hides again.
            assertEquals(View.INVISIBLE, icon.getVisibility());
            write(id, "currentTicket", "8");
            // A ticket change alone does not bring the icon back.
            assertEquals(View.INVISIBLE, icon.getVisibility());
            // A new message text without a new time is still counted as unread.
            write(id, "message", "Next " + i);
            assertEquals(View.VISIBLE, icon.getVisibility());
            // The shared text carries the raw id as entered, not its escaped database key.
            assertEquals("Free! app id:\n" + id + " is the id of Clinic " + i + ". Use it to get ticket update.",
                    sharedText(R.id.user_menu_share_id__btn_id).getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    // Per slot: mute and unmute move this device's token; deleting the slot removes it and frees the slot.
    @Test
    public void muteUnmuteAndDeletePerSlot() {
        for (int i = 0; i < 3; i++) {
            String id = org("Shop " + i, "3", i);
            String node = "notification/" + key(id) + "/";
            View v = slot(i);
            enter(v, id, "5");
            // The menu item toggles; the first click mutes the slot the pager shows, moving the
            // token from unMute to mute.
            shadowOf(act).clickMenuItem(R.id.mute_btn_id);
            idle();
            assertEquals("Notification muted", ShadowToast.getTextOfLatestToast());
            assertEquals(Boolean.TRUE, read(node + "mute/" + token).getValue(Boolean.class));
            assertFalse(read(node + "unMute/" + token).exists());
            assertEquals("true", prefs().getString("is" + SLOT[i] + "Checked", null));
            shadowOf(act).clickMenuItem(R.id.mute_btn_id);
            idle();
            assertEquals("Notification unmuted", ShadowToast.getTextOfLatestToast());
            assertEquals(Boolean.TRUE, read(node + "unMute/" + token).getValue(Boolean.class));
            assertFalse(read(node + "mute/" + token).exists());
            v.findViewById(R.id.frag_delete_btn_id).performClick();
            // Delete asks for confirmation, and nothing is removed until the positive button is
            // clicked.
            yes();
            assertFalse(read(node).exists());
            assertNull(prefs().getString("mEmail" + SLOT[i], null));
            assertEquals("Enter", text(v, R.id.frag_enter_btn_id));
            assertEquals("No data found", text(v, R.id.frag_current_tkt_msg_id));
            assertEquals("", text(v, R.id.frag_email_tx_id));
            // After deletion, new writes to the org neither bring the notification node back nor
            // reach the slot, which shows "0".
            write(id, "currentTicket", "4");
            assertFalse(read(node).exists());
            assertEquals("0", text(v, R.id.frag_current_tkt_no_view_id));
        }
    }

    // Per slot: blank domain, id and ticket; an id held by another slot; an id with no org.
    @Test
    public void slotEntryIsChecked() {
        // Every slot holds its own org first, so each id later counts as taken by another slot.
        String[] ids = new String[3];
        for (int i = 0; i < 3; i++) {
            ids[i] = org("Bank " + i, "1", i);
            enter(slot(i), ids[i], "2");
        }
        for (int i = 0; i < 3; i++) {
            View v = slot(i);
            // After a good entry the button reads "Change"; this click reopens the slot before the
            // refused entries below.
            v.findViewById(R.id.frag_enter_btn_id).performClick();
            // Without an '@' the domain field is left empty.
            enter(v, ids[i].substring(0, ids[i].indexOf('@')), "2");
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please enter domain name"));
            // The local part is a single space, so the id counts as blank while the domain is
            // filled.
            enter(v, " " + DOMAIN[i], "2");
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please enter Org id"));
            enter(v, ids[i], "");
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please enter your ticket number"));
            for (int j = 0; j < 3; j++) {
                if (j == i) continue;
                enter(v, ids[j], "2");
                assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Already registered in Org " + (j + 1)));
                // An id already held by slot j is refused and leaves slot i's saved key in place.
                assertEquals(key(ids[i]), prefs().getString("mEmail" + SLOT[i], null));
            }
        }
        for (int i = 0; i < 3; i++) {
            View v = slot(i);
            // Only a slot still reading "Change" needs the click to reopen it.
            if (text(v, R.id.frag_enter_btn_id).equals("Change")) {
                v.findViewById(R.id.frag_enter_btn_id).performClick();
            }
            // The "nobody" prefix gives an id with no workSpace node; the refusal also clears the
            // slot's saved key and resets the button.
            enter(v, "nobody" + ids[i], "2");
            assertEquals("No data found, enter correct id", ShadowToast.getTextOfLatestToast());
            assertNull(prefs().getString("mEmail" + SLOT[i], null));
            assertEquals("Enter", text(v, R.id.frag_enter_btn_id));
        }
    }

    // Per slot, after an entry refused for its empty ticket (its id with a dot): Enter again moves
    // the token to the new org, Delete removes it from the saved one.
    @Test
    public void refusedEntryKeepsTheSavedKey() {
        for (int i = 0; i < 3; i++) {
            // Both orgs use the same slot domain, so only the slot's saved key tells them apart.
            String a = org("Dentist " + i, "1", i), b = org("Optician " + i, "2", i);
            View v = slot(i);
            enter(v, a, "5");
            v.findViewById(R.id.frag_enter_btn_id).performClick();
            // The local part holds a dot, so its escaped key differs from the typed text; the
            // empty ticket gets the entry refused.
            enter(v, "dr.mehta" + DOMAIN[i], "");
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please enter your ticket number"));
            enter(v, b, "6");
            // The refused entry left a's key saved, so entering b removes the token from a, and
            // a's node, holding only that token, disappears.
            assertFalse(read("notification/" + key(a)).exists());
            assertEquals(Boolean.TRUE, read("notification/" + key(b) + "/unMute/" + token).getValue(Boolean.class));
            v.findViewById(R.id.frag_enter_btn_id).performClick();
            enter(v, "dr.rao" + DOMAIN[i], "");
            // Delete acts on b, the saved key, not on the id typed into the refused entry.
            v.findViewById(R.id.frag_delete_btn_id).performClick();
            yes();
            assertFalse(read("notification/" + key(b)).exists());
            assertNull(prefs().getString("mEmail" + SLOT[i], null));
        }
    }

    // Per slot: once the slot follows another org, or its view is gone (slots 1 and 3), the old
    // org's updates and removal no longer reach it.
    @Test
    public void slotFollowsOnlyItsCurrentOrg() {
        for (int i = 0; i < 3; i++) {
            String a = org("Pharmacy " + i, "7", i), b = org("Bakery " + i, "3", i);
            View v = slot(i);
            enter(v, a, "8");
            v.findViewById(R.id.frag_enter_btn_id).performClick();
            enter(v, b, "4");
            // Once the slot follows b, writes to a no longer reach its views.
            write(a, "currentTicket", "9");
            assertEquals("3", text(v, R.id.frag_current_tkt_no_view_id));
            assertEquals("Bakery " + i, text(v, R.id.frag_org_name_id));
            FirebaseDatabase.getInstance().getReference().child("workSpace/" + key(a)).removeValue();
            idle();
            assertEquals(key(b), prefs().getString("mEmail" + SLOT[i], null));
            // For slot 1, 2 - i is 1 again, so the pager would not move away and the view would
            // stay.
            if (i == 1) continue; // the middle page keeps its view
            // Moving to the far page leaves v detached; afterwards the old view keeps "3" while
            // the page rebuilt by slot(i) shows "5".
            slot(2 - i);
            write(b, "currentTicket", "5");
            assertEquals("3", text(v, R.id.frag_current_tkt_no_view_id));
            assertEquals("5", text(slot(i), R.id.frag_current_tkt_no_view_id));
        }
    }

    // A slot saved earlier whose org data comes before this device's token: the app starts, shows
    // the org and registers the token once it arrives.
    @Test
    public void savedSlotsRegisterTheTokenAtStart() {
        String[] ids = new String[3];
        for (int i = 0; i < 3; i++) {
            ids[i] = org("Post office " + i, "2" + i, i);
            int at = ids[i].indexOf('@');
            // Preferences are written as the app saves them: escaped key, ticket, and the local
            // part and domain as typed, so the org with ticket "2" + i is shown again.
            prefs().edit().putString("mEmail" + SLOT[i], key(ids[i])).putString("mMyTkt" + SLOT[i], "30")
                    .putString("local_part" + SLOT[i], ids[i].substring(0, at))
                    .putString("domain" + SLOT[i], ids[i].substring(at)).commit();
        }
        // A second activity is built against these preferences; the token from setUp is already
        // known to the test.
        act = Robolectric.buildActivity(UserActivity.class).setup().get();
        idle();
        for (int i = 0; i < 3; i++) {
            View v = slot(i);
            assertEquals("2" + i, text(v, R.id.frag_current_tkt_no_view_id));
            assertEquals(Boolean.TRUE, read("notification/" + key(ids[i]) + "/unMute/" + token).getValue(Boolean.class));
        }
    }

    // Switching an anonymous user to org mode clears the slots, so a read message of an org
    // entered again in slot 3 counts as unread.
    @Test
    public void serveAsOrgClearsSlotsAndUnreadsMessage() {
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // setValue is not idled here; the write inside org() below idles the looper and flushes it
        // too.
        FirebaseDatabase.getInstance().getReference().child("Users/" + uid + "/name").setValue("Asha");
        String c = org("Lab", "4", 2);
        write(c, "message", "Bring the form", "time", System.currentTimeMillis());
        enter(slot(0), org("A", "1", 0), "2");
        enter(slot(1), org("B", "1", 1), "2");
        View v = slot(2);
        enter(v, c, "2");
        v.findViewById(R.id.frag_message_icon_id).performClick();
        // Opening the message saves its text as read under "messageThree".
        assertEquals("Bring the form", prefs().getString("messageThree", null));
        shadowOf(act).clickMenuItem(R.id.user_menu_serve_as_org_id);
        yes();
        for (String k : new String[]{"mMyTktOne", "mMyTktTwo", "mMyTktThree", "mEmailThree", "messageThree"}) {
            // Passing k as the message names the key that was left behind if the assert fails.
            assertNull(k, prefs().getString(k, null));
        }
        assertEquals("org", prefs().getString("serveAs", null));
        assertFalse(read("Users/" + uid).exists());
        // Clearing the slots also takes the token off the org, and its node, holding only that
        // token, goes away.
        assertFalse(read("notification/" + key(c)).exists());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(OrgAccountActivity.class.getName(),
                shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        assertTrue(act.isFinishing());
        // Serving as org signed the user out, so a new anonymous sign-in precedes the fresh
        // activity.
        FirebaseAuth.getInstance().signInAnonymously();
        act = Robolectric.buildActivity(UserActivity.class).setup().get();
        idle();
        v = slot(2);
        enter(v, c, "2");
        // The read marker was cleared with the slots, so the same old message shows as unread
        // again.
        assertEquals(View.VISIBLE, v.findViewById(R.id.frag_notification_icon_id).getVisibility());
    }

    // The user menu opens each screen, shares the app, minimizes, and switches an email account to org mode.
    @Test
    public void userMenuRoutes() {
        // Each row pairs a menu item id with the activity class it should start.
        Object[][] routes = {{R.id.user_menu_profile_id, UserProfileActivity.class},
                {R.id.user_menu_faq_btn_id, FAQActivity.class},
                {R.id.user_menu_feedback_btn_id, FeedbackActivity.class},
                {R.id.user_menu_about_id, About.class}};
        for (Object[] r : routes) {
            shadowOf(act).clickMenuItem((Integer) r[0]);
            assertEquals(((Class<?>) r[1]).getName(),
                    shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        }
        assertTrue(sharedText(R.id.user_menu_share_btn_id).getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("https://play.google.com/store/apps/details?id=com.quanetix.free"));
        // Minimize moves the task to the back rather than finishing the activity.
        shadowOf(act).clickMenuItem(R.id.user_menu_app_minimize_id);
        assertTrue(shadowOf(act).isTaskMovedToBack());
        // Unlike the anonymous case, the current user here is a verified email account, and the
        // switch still starts OrgAccountActivity.
        TestSupport.signedInVerifiedOrg(TestSupport.uniqueEmail(), "secret1", "Org");
        shadowOf(act).clickMenuItem(R.id.user_menu_serve_as_org_id);
        yes();
        assertEquals(OrgAccountActivity.class.getName(),
                shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        assertEquals("org", prefs().getString("serveAs", null));
        assertTrue(act.isFinishing());
    }
}
