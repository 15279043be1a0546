/*
 * Robolectric tests of UserRegisterActivity's form for anonymous users. setUp signs out and clears
 * preferences; open builds the screen from an ACTION_MAIN intent, and fill puts text in every
 * required field. A valid form signs in anonymously, writes the profile under Users/<uid> and
 * moves to UserActivity. A user who is already signed in skips the form. Blank fields or no
 * network get the form refused with a toast and no sign-in.
 */
package com.quanetix.free;

import static com.quanetix.free.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserRegisterActivityTest {

    /**
     * Each of these fields must be non-blank for the form to be accepted; the last test blanks
     * each in turn.
     */
    private static final int[] REQUIRED = {R.id.user_reg_country_tx_id, R.id.user_reg_name_tx_id,
            R.id.user_reg_state_tx_id, R.id.user_reg_dist_tx_id, R.id.user_reg_address_tx_id,
            R.id.user_reg_pin_tx_id};

    @Before
    public void setUp() {
        FirebaseAuth.getInstance().signOut();
        TestSupport.prefs().edit().clear().commit();
    }

    private UserRegisterActivity open() {
        return Robolectric.buildActivity(UserRegisterActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    private static void fill(UserRegisterActivity a, String name) {
        // Every field gets "v" plus its resource id, so the pin code field holds "v" +
        // R.id.user_reg_pin_tx_id; name and district are then overwritten.
        for (int id : REQUIRED) ((TextView) a.findViewById(id)).setText("v" + id);
        ((TextView) a.findViewById(R.id.user_reg_name_tx_id)).setText(name);
        ((TextView) a.findViewById(R.id.user_reg_dist_tx_id)).setText("Pune");
    }

    // Register signs in anonymously, writes Users/<uid> and opens the user home.
    @Test
    public void registerWritesUserAndOpensHome() {
        UserRegisterActivity a = open();
        // The padded name checks that the stored name is trimmed to "Asha".
        fill(a, "  Asha ");
        a.findViewById(R.id.user_reg_register_btn_id).performClick();
        idle();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Anonymous sign-in leaves the user without an email.
        assertNull(FirebaseAuth.getInstance().getCurrentUser().getEmail());
        DataSnapshot user = TestSupport.read("Users/" + uid);
        assertEquals("Asha", user.child("name").getValue(String.class));
        assertEquals("Pune", user.child("district").getValue(String.class));
        assertEquals("v" + R.id.user_reg_pin_tx_id, user.child("pinCode").getValue(String.class));
        assertEquals("Registration successful", ShadowToast.getTextOfLatestToast());
        assertEquals(UserActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    // A signed-in user skips the form.
    @Test
    public void signedInUserGoesStraightHome() {
        // The sign-in completes only once the looper idles, before the screen is built.
        FirebaseAuth.getInstance().signInAnonymously();
        idle();
        UserRegisterActivity a = open();
        assertEquals(UserActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    // Each blank required field, then no connection, is refused without signing in.
    @Test
    public void blankFieldsAndOfflineAreRefused() {
        UserRegisterActivity a = open();
        for (int id : REQUIRED) {
            // Refilling first restores the field blanked in the previous round, so each round has
            // exactly one blank field.
            fill(a, "Asha");
            ((TextView) a.findViewById(id)).setText("  ");
            a.findViewById(R.id.user_reg_register_btn_id).performClick();
            idle();
            assertEquals("Fill up the required fields", ShadowToast.getTextOfLatestToast());
        }
        fill(a, "Asha");
        // With no active network the form is refused before any sign-in, and no activity is
        // started.
        TestSupport.offline();
        a.findViewById(R.id.user_reg_register_btn_id).performClick();
        idle();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
