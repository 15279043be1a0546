/*
 * Robolectric tests of MainActivity's role chooser. Each button saves serveAs in prefs, opens that
 * role's entry screen and finishes. A second launch reads the saved choice and goes straight to
 * the same screen without showing the buttons.
 */
package com.quanetix.free;

import static com.quanetix.free.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        // Cleared so the first launch in each test has no saved role and shows the chooser.
        prefs().edit().clear().commit();
    }

    private static String next(Activity a) {
        // Returns only the class name of the next started intent, which is enough to tell the
        // routes apart.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    // Org button: serveAs=org saved, OrgAccountActivity opens; the next launch skips the chooser.
    @Test
    public void orgChosenSavedAndSkippedLater() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no saved role the chooser stays open until a button is pressed.
        assertFalse(a.isFinishing());
        a.findViewById(R.id.main_org_btn).performClick();
        assertEquals("org", prefs().getString("serveAs", ""));
        assertEquals(OrgAccountActivity.class.getName(), next(a));
        assertTrue(a.isFinishing());

        // A new instance reads the serveAs just saved, so it must route at once and finish.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(OrgAccountActivity.class.getName(), next(again));
        assertTrue(again.isFinishing());
    }

    // User button: serveAs=user saved, UserRegisterActivity opens; the next launch skips the chooser.
    @Test
    public void userChosenSavedAndSkippedLater() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.main_user_btn_id).performClick();
        assertEquals("user", prefs().getString("serveAs", ""));
        assertEquals(UserRegisterActivity.class.getName(), next(a));
        assertTrue(a.isFinishing());

        // Same check for the user role: the saved "user" routes to UserRegisterActivity on launch.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(UserRegisterActivity.class.getName(), next(again));
        assertTrue(again.isFinishing());
    }
}
