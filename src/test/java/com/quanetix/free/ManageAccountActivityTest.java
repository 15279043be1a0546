/*
 * Robolectric tests for ManageAccountActivity and the screens it opens: the org profile editor,
 * password change, log out and account deletion. Before each test, setUp signs out, clears the
 * shared preferences, signs in a new verified org and seeds Org/<key> with seven profile values
 * and workSpace/<key> with the org name and a ticket count of "3". Each test drives a screen by
 * setting field text and clicking views. It confirms dialogs with yes() and follows the intents a
 * screen starts with next(). It then checks toasts, database nodes through read(), and whether
 * sign-in still works through signsIn(). The helpers that click call idle() before returning, and
 * every later assertion in a test relies on that order.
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
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ManageAccountActivityTest {

    /**
     * The password the setUp account is created with; the password and delete tests use it as the
     * correct current password, against wrong ones such as "wrong1".
     */
    private static final String PW = "secret1";
    /**
     * PROFILE and KEYS are parallel arrays: PROFILE[i] is the profile-screen field whose value is
     * stored under KEYS[i] in Org/<key>. The required-field test uses KEYS[i] as the failure
     * message for PROFILE[i], so reordering one array without the other mislabels failures.
     */
    private static final int[] PROFILE = {R.id.change_org_name_tx_id, R.id.change_org_ph_tx_id,
            R.id.change_org_country_tx_id, R.id.change_state_tx_id, R.id.change_district_tx_id,
            R.id.change_address_tx_id, R.id.change_org_pin_code_tx_id};
    private static final String[] KEYS = {"org", "phone", "country", "state", "district", "address", "pinCode"};

    /**
     * A new address for each test from uniqueEmail, so every path built with key(email) belongs to
     * this test's account only.
     */
    private String email;

    @Before
    public void setUp() {
        // Signing out and clearing preferences first keeps a previous test's user and preference
        // keys from leaking into this one.
        FirebaseAuth.getInstance().signOut();
        prefs().edit().clear().commit();
        email = TestSupport.uniqueEmail();
        TestSupport.signedInVerifiedOrg(email, PW, "Clinic");
        // Seeds the profile: "org" gets "Clinic" and every other key gets its own name plus "1".
        // For example, "state" becomes "state1", which the profile test expects to see on screen.
        Map<String, Object> data = new HashMap<>();
        for (String k : KEYS) {
            data.put("Org/" + key(email) + "/" + k, k.equals("org") ? "Clinic" : k + "1");
        }
        data.put("workSpace/" + key(email) + "/org", "Clinic");
        data.put("workSpace/" + key(email) + "/currentTicket", "3");
        // A single updateChildren call writes the Org and workSpace entries together, and idle()
        // follows so they exist before any screen opens.
        FirebaseDatabase.getInstance().getReference().updateChildren(data);
        idle();
    }


    /**
     * Robolectric's getNextStartedActivity removes the intent it returns, so successive calls see
     * successive starts, and null means nothing more was started.
     */
    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /**
     * Presses the positive button of the most recent dialog. Both the framework and the
     * support-library AlertDialog are handled, because the screens under test may show either
     * kind.
     */
    private static void yes() {
        DialogInterface d = ShadowDialog.getLatestDialog();
        if (d instanceof AlertDialog) {
            ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((android.support.v7.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        idle();
    }

    /**
     * Tries a fresh sign-in and reports whether it succeeded. A successful call also leaves that
     * user signed in.
     */
    private static boolean signsIn(String email, String pw) {
        Task<?> t = FirebaseAuth.getInstance().signInWithEmailAndPassword(email, pw);
        idle();
        return t.isSuccessful();
    }

    // Name and email shown; profile -> OrgProfileActivity: edit, save -> Org/<key>, workSpace org name.
    @Test
    public void accountShownAndProfileEdited() {
        // The controller is kept so the test can later pause and resume this screen and check that
        // it shows the edited name.
        ActivityController<ManageAccountActivity> c = Robolectric.buildActivity(ManageAccountActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ManageAccountActivity.class)).setup();
        idle();
        ManageAccountActivity m = c.get();
        assertEquals("Clinic", text(m, R.id.manage_acc_org_name_tv_id));
        assertEquals(email, text(m, R.id.manage_acc_org_email_tv_id));
        m.findViewById(R.id.manage_acc_profile_btn_id).performClick();
        OrgProfileActivity p = start(OrgProfileActivity.class, next(m));
        assertEquals("state1", text(p, R.id.change_state_tx_id));
        // Profile fields start disabled. The first click on the save button switches the screen to
        // editing, which the "Save changes" label confirms, and only the second click saves.
        assertFalse(p.findViewById(R.id.change_state_tx_id).isEnabled());
        click(p, R.id.change_save_changes_btn_id);
        assertEquals("Save changes", text(p, R.id.change_save_changes_btn_id));
        ((TextView) p.findViewById(R.id.change_org_name_tx_id)).setText(" City Clinic ");
        ((TextView) p.findViewById(R.id.change_org_ph_tx_id)).setText("");
        // The name was padded with spaces to show it is trimmed before saving. The phone was
        // emptied because phone is the one optional field.
        click(p, R.id.change_save_changes_btn_id);
        assertEquals("Changes Saved", ShadowToast.getTextOfLatestToast());
        DataSnapshot org = read("Org/" + key(email));
        assertEquals("City Clinic", org.child("org").getValue(String.class));
        assertEquals("", org.child("phone").getValue(String.class));
        assertEquals("pinCode1", org.child("pinCode").getValue(String.class));
        assertEquals("City Clinic", read("workSpace/" + key(email) + "/org").getValue(String.class));
        // Saving the profile changes only the org name under workSpace; the seeded ticket count of
        // "3" must survive.
        assertEquals("3", read("workSpace/" + key(email) + "/currentTicket").getValue(String.class));
        assertFalse(p.findViewById(R.id.change_org_name_tx_id).isEnabled());
        // Pausing and resuming the manage screen must reload the org name it shows.
        c.pause().resume();
        assertEquals("City Clinic", text(m, R.id.manage_acc_org_name_tv_id));
        // A profile screen that is gone no longer follows Org/<key>.
        ActivityController<OrgProfileActivity> gone = Robolectric.buildActivity(OrgProfileActivity.class).setup();
        idle();
        // This screen is destroyed before "state" changes in the database. The field still reading
        // "state1" afterwards shows that the screen stopped following Org/<key> when destroyed.
        gone.pause().stop().destroy();
        FirebaseDatabase.getInstance().getReference().child("Org/" + key(email) + "/state").setValue("Goa");
        idle();
        assertEquals("state1", text(gone.get(), R.id.change_state_tx_id));
    }

    // OrgProfileActivity: each required field empty is refused (phone may be empty); offline too.
    @Test
    public void profileRequiredFieldsAndNoConnection() {
        OrgProfileActivity p = start(OrgProfileActivity.class);
        // The first click only enters edit mode, so later clicks are real save attempts.
        click(p, R.id.change_save_changes_btn_id);
        for (int i = 0; i < PROFILE.length; i++) {
            if (PROFILE[i] == R.id.change_org_ph_tx_id) continue;
            ((TextView) p.findViewById(PROFILE[i])).setText(" ");
            // Resetting toasts keeps an earlier round's toast from satisfying this round's
            // assertion.
            ShadowToast.reset();
            click(p, R.id.change_save_changes_btn_id);
            assertEquals(KEYS[i], "Fill up the required fields", ShadowToast.getTextOfLatestToast());
            ((TextView) p.findViewById(PROFILE[i])).setText("New");
        }
        // By now every required field holds "New" and the phone still holds "phone1", so the only
        // thing left to refuse the save is the lost connection. The database keeping "Clinic"
        // confirms nothing was written.
        TestSupport.offline();
        click(p, R.id.change_save_changes_btn_id);
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        assertEquals("Clinic", read("Org/" + key(email) + "/org").getValue(String.class));
    }

    // Change password: the current one is checked first, then the new one is set.
    @Test
    public void changePassword() {
        ManageAccountActivity m = start(ManageAccountActivity.class);
        m.findViewById(R.id.manage_acc_change_password_btn_id).performClick();
        ChangePasswordActivity a = start(ChangePasswordActivity.class, next(m));
        ((TextView) a.findViewById(R.id.change_password_current_pass_tx_id)).setText("wrong1");
        ((TextView) a.findViewById(R.id.change_password_new_pass_tx_id)).setText("newpass1");
        ((TextView) a.findViewById(R.id.change_password_confirm_pass_tx_id)).setText("newpass1");
        click(a, R.id.change_password_btn_id);
        // A wrong current password shows a snackbar and starts no other screen.
        assertEquals("Authentication Failed", text(a, android.support.design.R.id.snackbar_text));
        assertNull(next(a));
        ((TextView) a.findViewById(R.id.change_password_current_pass_tx_id)).setText(PW);
        click(a, R.id.change_password_btn_id);
        assertEquals("Password changed successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(CallActivity.class.getName(), next(a).getComponent().getClassName());
        // Once the change succeeds, the old password no longer signs in and the new one does.
        assertFalse(signsIn(email, PW));
        assertTrue(signsIn(email, "newpass1"));
    }

    // ChangePasswordActivity: empty fields marked in order, mismatch and offline refused.
    @Test
    public void changePasswordChecks() {
        ChangePasswordActivity a = start(ChangePasswordActivity.class);
        int[] ids = {R.id.change_password_current_pass_tx_id, R.id.change_password_new_pass_tx_id,
                R.id.change_password_confirm_pass_tx_id};
        // Each click marks the first empty field with "Required." and that field is then filled.
        // Trace: click 1 marks current and it gets "newpass1"; click 2 marks new and it gets
        // "newpass1"; click 3 marks confirm and it gets "other12". That leaves the mismatch for
        // the next click.
        for (int id : ids) {
            click(a, R.id.change_password_btn_id);
            TextView f = a.findViewById(id);
            // String.valueOf turns a missing error into the text "null", so the test fails with a
            // readable message instead of a NullPointerException.
            assertEquals("Required.", String.valueOf(f.getError()));
            f.setText(id == ids[2] ? "other12" : "newpass1");
        }
        click(a, R.id.change_password_btn_id);
        assertEquals("Passwords do not match", ShadowToast.getTextOfLatestToast());
        ((TextView) a.findViewById(ids[2])).setText("newpass1");
        TestSupport.offline();
        click(a, R.id.change_password_btn_id);
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        // No refused attempt changed the password.
        assertTrue(signsIn(email, PW));
    }

    // Log out: this device's notification entries and the slot keys gone, signed out.
    @Test
    public void logOut() {
        // This device's instance ID token, which is the key of its entry in a followed org's
        // unMute list.
        Task<InstanceIdResult> id = FirebaseInstanceId.getInstance().getInstanceId();
        idle();
        String token = id.getResult().getToken();
        String followed = key(TestSupport.uniqueEmail());
        // Two entries are placed under another org's key, one for this device's token and one for
        // "other". Log out must remove only the first.
        FirebaseDatabase.getInstance().getReference().child("notification/" + followed + "/unMute/" + token).setValue(token);
        FirebaseDatabase.getInstance().getReference().child("notification/" + followed + "/unMute/other").setValue("other");
        // Slot preferences such as mEmailThree, which holds the followed org's key, must be
        // removed on log out. serveAs is instead left as an empty string.
        prefs().edit().putString("mEmailThree", followed).putString("mMyTktOne", "4")
                .putString("mMyTktTwo", "5").putString("messageThree", "Hi").putString("serveAs", "org").commit();
        ManageAccountActivity m = start(ManageAccountActivity.class);
        click(m, R.id.manage_acc_logout_btn_id);
        yes();
        assertFalse(read("notification/" + followed + "/unMute/" + token).exists());
        assertTrue(read("notification/" + followed + "/unMute/other").exists());
        for (String k : new String[] {"mMyTktOne", "mMyTktTwo", "messageThree", "mEmailThree"}) {
            assertFalse(k, prefs().contains(k));
        }
        assertEquals("", prefs().getString("serveAs", null));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(MainActivity.class.getName(), next(m).getComponent().getClassName());
        // Logging out keeps the org's own profile data.
        assertTrue(read("Org/" + key(email)).exists());
    }

    // Delete account: with the password, Org and workSpace nodes and the account are removed.
    @Test
    public void deleteAccount() {
        ManageAccountActivity m = start(ManageAccountActivity.class);
        m.findViewById(R.id.manage_acc_delete_btn_id).performClick();
        AccountDeleteActivity a = start(AccountDeleteActivity.class, next(m));
        ((TextView) a.findViewById(R.id.delete_acc_password_tx_id)).setText(PW);
        click(a, R.id.delete_acc_delete_btn_id);
        // Deletion happens only after the confirmation dialog is accepted.
        yes();
        assertFalse(read("Org/" + key(email)).exists());
        assertFalse(read("workSpace/" + key(email)).exists());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // The account itself is gone, so the old credentials no longer sign in.
        assertFalse(signsIn(email, PW));
        assertEquals("Account deleted successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), next(a).getComponent().getClassName());
    }

    // AccountDeleteActivity: empty and wrong password refused; forgot password sends the reset mail.
    @Test
    public void deleteAccountChecksAndForgotPassword() {
        AccountDeleteActivity a = start(AccountDeleteActivity.class);
        // An empty password is refused with a toast before any dialog is shown.
        click(a, R.id.delete_acc_delete_btn_id);
        assertEquals("Please enter current password", ShadowToast.getTextOfLatestToast());
        ((TextView) a.findViewById(R.id.delete_acc_password_tx_id)).setText("wrong1");
        click(a, R.id.delete_acc_delete_btn_id);
        // A wrong password still reaches the confirmation dialog and is refused only afterwards.
        // The org data and the password stay intact.
        yes();
        assertEquals("Can't delete account, please check password", ShadowToast.getTextOfLatestToast());
        assertTrue(read("Org/" + key(email)).exists());
        assertTrue(signsIn(email, PW));
        // Clearing the log makes the first FirebaseAuth entry the one written for the reset mail,
        // which must name the account's email.
        ShadowLog.clear();
        click(a, R.id.delete_acc_forgot_pass_btn_id);
        yes();
        assertEquals("Password reset email sent", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowLog.getLogsForTag("FirebaseAuth").get(0).msg.contains(email));
    }
}
