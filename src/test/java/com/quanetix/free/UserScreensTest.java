/*
 * Robolectric tests that drive the profile, FAQ, feedback and about screens against the Firebase
 * auth and database classes. setUp signs in a fresh anonymous user and fills Users/<uid>. Each
 * test then opens a screen, works its views and checks the database, the latest toast and the next
 * activity started. Each sign-in or write is followed by idle() before its result is read, because
 * the auth and database classes finish that work in posts to the main looper. Two of the tests
 * also check that a screen stops following the database once it is stopped or destroyed.
 */
package com.quanetix.free;

import static com.quanetix.free.TestSupport.idle;
import static com.quanetix.free.TestSupport.key;
import static com.quanetix.free.TestSupport.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class UserScreensTest {

    /**
     * Uid of the anonymous user that setUp signs in. The tests read and write Users/<uid> and
     * Feedback/<uid> under it.
     */
    private String uid;

    @Before
    public void setUp() {
        // Signing out first gives each test a new uid, because signInAnonymously keeps an
        // anonymous user who is still signed in.
        FirebaseAuth.getInstance().signOut();
        TestSupport.prefs().edit().clear().commit();
        FirebaseAuth.getInstance().signInAnonymously();
        // The sign-in completes in a main-looper post, so getCurrentUser() only returns the new
        // user after this.
        idle();
        uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        Map<String, Object> user = new HashMap<>();
        // Each field is stored as its key plus "1" (name gives "name1"), which are the values the
        // assertions expect.
        for (String k : new String[]{"country", "name", "state", "district", "address", "pinCode", "phoneNo"}) {
            user.put(k, k + "1");
        }
        // updateChildren writes only these fields under Users/<uid> and leaves the node's other
        // children alone.
        FirebaseDatabase.getInstance().getReference().child("Users").child(uid).updateChildren(user);
        idle();
    }

    /**
     * setup() takes the screen from create to visible. The idle afterwards delivers the first data
     * to the listeners it attached.
     */
    private static <T extends Activity> T open(Class<T> screen) {
        T a = Robolectric.buildActivity(screen, new Intent()).setup().get();
        idle();
        return a;
    }

    private static TextView tv(Activity a, int id) {
        return a.findViewById(id);
    }

    /**
     * getNextStartedActivity takes the intent off Robolectric's queue, so a second call returns
     * the activity started after it.
     */
    private static String next(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    // The profile shows Users/<uid>, unlocks on Edit and saves the change, then goes home.
    @Test
    public void profileEditsAndSavesUser() {
        UserProfileActivity a = open(UserProfileActivity.class);
        TextView name = tv(a, R.id.user_pro_name_tx_id), save = tv(a, R.id.user_pro_sub_btn_id);
        assertEquals("name1", name.getText().toString());
        assertEquals("district1", tv(a, R.id.user_pro_dist_tx_id).getText().toString());
        // The fields start locked. The first click only unlocks them and relabels the button, and
        // the second click saves.
        assertFalse(name.isEnabled());
        save.performClick();
        assertEquals("Save changes", save.getText().toString());
        assertTrue(name.isEnabled());
        // The spaces are expected to be trimmed, so "Ravi" is stored.
        name.setText(" Ravi ");
        save.performClick();
        idle();
        assertEquals("Ravi", read("Users/" + uid + "/name").getValue(String.class));
        assertEquals("Changes Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(UserActivity.class.getName(), next(a));
        // A profile screen that is gone no longer follows Users/<uid>.
        ActivityController<UserProfileActivity> gone = Robolectric.buildActivity(UserProfileActivity.class).setup();
        idle();
        gone.pause().stop().destroy();
        FirebaseDatabase.getInstance().getReference().child("Users/" + uid + "/name").setValue("Meera");
        idle();
        assertEquals("Ravi", tv(gone.get(), R.id.user_pro_name_tx_id).getText().toString());
    }

    // A blank required field or no connection saves nothing; an email account edits the org profile.
    @Test
    public void profileRulesAndEmailAccount() {
        UserProfileActivity a = open(UserProfileActivity.class);
        // This click only unlocks the fields.
        a.findViewById(R.id.user_pro_sub_btn_id).performClick();
        // A pin code made only of a space must count as blank and block the save.
        tv(a, R.id.user_pro_pin_tx_id).setText(" ");
        tv(a, R.id.user_pro_name_tx_id).setText("Ravi");
        a.findViewById(R.id.user_pro_sub_btn_id).performClick();
        idle();
        assertEquals("Fill up the required fields", ShadowToast.getTextOfLatestToast());
        tv(a, R.id.user_pro_pin_tx_id).setText("411");
        // With every field filled in, only being offline stands in the way, so Users/<uid>/name is
        // still "name1".
        TestSupport.offline();
        a.findViewById(R.id.user_pro_sub_btn_id).performClick();
        idle();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        assertEquals("name1", read("Users/" + uid + "/name").getValue(String.class));
        // As a verified org account, the profile screen sends the user on to OrgProfileActivity
        // and finishes itself.
        TestSupport.signedInVerifiedOrg(TestSupport.uniqueEmail(), "secret1", "Org");
        a = open(UserProfileActivity.class);
        assertEquals(OrgProfileActivity.class.getName(), next(a));
        assertTrue(a.isFinishing());
    }

    // FAQ lists each FAQ/ row's question and answer and hides the status views; it follows FAQ/
    // only while shown.
    @Test
    public void faqListsQuestionsAndAnswers() {
        // A random question keeps this row apart from FAQ rows that other tests leave in the same
        // database.
        String q = "Q" + UUID.randomUUID();
        Map<String, Object> row = new HashMap<>();
        row.put("question", q);
        row.put("answer", "A of " + q);
        FirebaseDatabase.getInstance().getReference().child("FAQ").child("0" + q).updateChildren(row);
        idle();
        ActivityController<FAQActivity> c = Robolectric.buildActivity(FAQActivity.class, new Intent()).setup();
        idle();
        FAQActivity a = c.get();
        RecyclerView list = a.findViewById(R.id.faq_rec_view_id);
        // RecyclerView only makes child views once it is measured and laid out. A 5000-pixel
        // height leaves room for the new row among them.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 5000);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            shown.add(((TextView) item.findViewById(R.id.faq_question_view_id)).getText() + "|"
                    + ((TextView) item.findViewById(R.id.faq_ans_view_id)).getText());
        }
        assertTrue(shown.toString(), shown.contains(q + "|A of " + q));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.faq_net_conn_msg_id).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.faq_progressbar_id).getVisibility());
        // Row count while the screen is listening. It is compared again after the restart.
        int rows = list.getAdapter().getItemCount();
        // Once stopped, the list is emptied and stops listening, so a row added now leaves the
        // count at 0.
        c.pause().stop();
        FirebaseDatabase.getInstance().getReference().child("FAQ/1" + q).updateChildren(row);
        idle();
        assertEquals(0, list.getAdapter().getItemCount());
        // On restart the list listens again and shows the old rows plus the one added while it was
        // stopped.
        c.restart().resume();
        idle();
        assertEquals(rows + 1, list.getAdapter().getItemCount());
        c.pause().stop().destroy();
        // FAQ is saved, removed and written back so that later tests still see it. With the screen
        // destroyed, emptying FAQ must leave the connection message hidden.
        Object faq = read("FAQ").getValue();
        FirebaseDatabase.getInstance().getReference().child("FAQ").removeValue();
        idle();
        assertEquals(View.INVISIBLE, a.findViewById(R.id.faq_net_conn_msg_id).getVisibility());
        FirebaseDatabase.getInstance().getReference().child("FAQ").setValue(faq);
        idle();
    }

    // A user's feedback goes to Feedback/<uid> with name and district from Users/<uid>; Back closes.
    @Test
    public void userFeedbackIsSent() {
        FeedbackActivity a = open(FeedbackActivity.class);
        TextView send = tv(a, R.id.feedback_send_btn_id);
        // A click with an empty message sends nothing.
        send.performClick();
        idle();
        assertFalse(read("Feedback/" + uid).exists());
        tv(a, R.id.feedback_message_tx_id).setText(" Faster queue ");
        send.performClick();
        idle();
        DataSnapshot sent = read("Feedback/" + uid);
        assertEquals("name1", sent.child("name").getValue(String.class));
        assertEquals("district1", sent.child("district").getValue(String.class));
        // The message is stored under a key the test doesn't know, so it is looked for among the
        // values.
        assertTrue(((Map<?, ?>) sent.getValue()).containsValue("Faster queue"));
        assertEquals("Feedback sent successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("Thank you for your feedback!", tv(a, R.id.feedback_notification_id).getText().toString());
        // Once the feedback is sent, the same button closes the screen.
        send.performClick();
        assertTrue(a.isFinishing());
    }

    // An org's feedback takes its name and district from Org/<key>; offline sends nothing.
    @Test
    public void orgFeedbackAndOffline() {
        String email = TestSupport.uniqueEmail();
        TestSupport.signedInVerifiedOrg(email, "secret1", "Org");
        String orgUid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        Map<String, Object> org = new HashMap<>();
        org.put("Org/" + key(email) + "/org", "City Clinic");
        org.put("Org/" + key(email) + "/district", "Thane");
        FirebaseDatabase.getInstance().getReference().updateChildren(org);
        idle();
        // The first pass sends "Good" online. The second pass goes offline after opening, so its
        // send only shows the toast and the stored record stays from the first pass.
        for (int i = 0; i < 2; i++) {
            FeedbackActivity a = open(FeedbackActivity.class);
            if (i == 1) TestSupport.offline();
            tv(a, R.id.feedback_message_tx_id).setText("Good");
            a.findViewById(R.id.feedback_send_btn_id).performClick();
            idle();
        }
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        Map<?, ?> sent = (Map<?, ?>) read("Feedback/" + orgUid).getValue();
        assertEquals("City Clinic", sent.get("name"));
        assertEquals("Thane", sent.get("district"));
        // Three entries: name, district and the single message.
        assertEquals(3, sent.size());
    }

    // About shows its text.
    @Test
    public void aboutShowsText() {
        // The text view is the first child of the first child of the content frame.
        ViewGroup page = open(About.class).findViewById(android.R.id.content);
        assertEquals(page.getContext().getString(R.string.about_text),
                ((TextView) ((ViewGroup) page.getChildAt(0)).getChildAt(0)).getText().toString());
    }
}
