/*
 * Robolectric tests for the org sign-up and sign-in screens: OrgAccountActivity as the entry,
 * OrgRegisterActivity, VerifyEmailActivity, OrgLoginActivity and ForgotPasswordActivity. setUp
 * signs out and clears preferences. Accounts are created directly through FirebaseAuth, with
 * account() signing out again afterwards, or through TestSupport.signedInVerifiedOrg. register(),
 * login() and forgot() fill a screen in form order and click it, so each test only asserts.
 * Outcomes are read from next(), field errors, toasts, the latest AlertDialog, and FirebaseAuth
 * log entries, which mailed() searches for evidence of a sent mail.
 */
package com.quanetix.free;

import static com.quanetix.free.TestSupport.idle;
import static com.quanetix.free.TestSupport.prefs;
import static com.quanetix.free.TestSupport.uniqueEmail;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The org account screens: entry, registration, email verification, log in, forgot password. */
@RunWith(RobolectricTestRunner.class)
public class OrgAccountTest {

    /**
     * Long enough to pass the password-strength check; the weak-password case uses "abc" instead.
     */
    private static final String PW = "secret77";
    /**
     * The one auth instance every test reads the current user from.
     */
    private final FirebaseAuth auth = FirebaseAuth.getInstance();

    @Before
    public void setUp() {
        auth.signOut();
        prefs().edit().clear().commit();
    }

    private static <T extends Activity> T start(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /**
     * A null intent starts a screen with no extras. For OrgLoginActivity this means the
     * verification hint should stay hidden.
     */
    private static <T extends Activity> T start(Class<T> c) {
        return start(c, null);
    }

    /**
     * Like the other test classes, this removes the intent it reads, but it returns only the
     * target class name, or null when nothing was started.
     */
    private static String next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Returns null when the field has no error, so tests can assert that an unflagged field stays
     * clear.
     */
    private static String error(Activity a, int id) {
        CharSequence e = ((EditText) a.findViewById(id)).getError();
        return e == null ? null : e.toString();
    }

    /**
     * A depth-first search for any TextView whose whole text equals the given text. Snackbar text
     * can be found this way without knowing the snackbar's view id.
     */
    private static boolean shows(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /**
     * A sent mail is taken as proven when any FirebaseAuth log entry mentions both the address and
     * the phrase, for example "reset your password".
     */
    private static boolean mailed(String email, String what) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAuth")) {
            if (item.msg.contains(email) && item.msg.contains(what)) return true;
        }
        return false;
    }

    /**
     * Leaves an existing account with password PW but nobody signed in, the state the registration
     * and log-in tests need.
     */
    private void account(String email) {
        auth.createUserWithEmailAndPassword(email, PW);
        idle();
        auth.signOut();
    }

    /**
     * Types all four fields before one click; callers pass different password and confirm values
     * to reach the mismatch path.
     */
    private static OrgRegisterActivity register(String name, String email, String pw, String confirm) {
        OrgRegisterActivity a = start(OrgRegisterActivity.class);
        type(a, R.id.org_reg_display_name_tx_id, name);
        type(a, R.id.org_reg_email_tx_id, email);
        type(a, R.id.org_reg_password_tx_id, pw);
        type(a, R.id.org_reg_confirm_password_tx_id, confirm);
        a.findViewById(R.id.org_reg_create_button_id).performClick();
        idle();
        return a;
    }

    private static OrgLoginActivity login(Intent i, String email, String pw) {
        OrgLoginActivity a = start(OrgLoginActivity.class, i);
        type(a, R.id.org_login_email_tx_id, email);
        type(a, R.id.org_login_password_tx_id, pw);
        a.findViewById(R.id.org_login_btn_id).performClick();
        idle();
        return a;
    }

    // Entry: Log in and Create account open their screens and finish this one.
    @Test
    public void accountEntryButtons() {
        OrgAccountActivity a = start(OrgAccountActivity.class);
        a.findViewById(R.id.org_account_login_btn_id).performClick();
        assertEquals(OrgLoginActivity.class.getName(), next(a));
        // Each entry button also finishes the entry screen, so Back does not return to it.
        assertTrue(a.isFinishing());

        OrgAccountActivity b = start(OrgAccountActivity.class);
        b.findViewById(R.id.org_account_create_btn_id).performClick();
        assertEquals(OrgRegisterActivity.class.getName(), next(b));
        assertTrue(b.isFinishing());
    }

    // Entry: a signed-in verified org goes on to OrgInfoActivity; an unverified one stays.
    @Test
    public void accountEntrySkipsOnlyVerifiedOrg() {
        String email = uniqueEmail();
        // Creating the account signs it in unverified, and the entry screen must stay open for it.
        auth.createUserWithEmailAndPassword(email, PW);
        idle();
        OrgAccountActivity a = start(OrgAccountActivity.class);
        assertNull(next(a));
        assertFalse(a.isFinishing());

        TestSupport.signedInVerifiedOrg(uniqueEmail(), PW, "Clinic");
        OrgAccountActivity b = start(OrgAccountActivity.class);
        assertEquals(OrgInfoActivity.class.getName(), next(b));
        assertTrue(b.isFinishing());
    }

    // Registration: account with display name, email saved, VerifyEmailActivity opens.
    @Test
    public void registerCreatesAccountAndGoesToVerify() {
        String email = uniqueEmail();
        // The display name is typed with spaces and must be stored trimmed as "City Clinic".
        OrgRegisterActivity a = register(" City Clinic ", email, PW, PW);
        idle();
        FirebaseUser user = auth.getCurrentUser();
        assertEquals(email, user.getEmail());
        assertEquals("City Clinic", user.getDisplayName());
        assertEquals(email, prefs().getString("registered_email", ""));
        assertEquals(VerifyEmailActivity.class.getName(), next(a));
        assertTrue(a.isFinishing());
    }

    // Registration: the first empty field is marked, one at a time, in form order.
    @Test
    public void registerMarksFirstEmptyField() {
        // ids and values are parallel. Round n clicks create and expects exactly field n to read
        // "Required.", then fills that field. setError(null) clears each mark so the next round
        // sees only new ones. Trace: round 0 marks the name and fills "Clinic", round 1 marks the
        // email, and so on.
        int[] ids = {R.id.org_reg_display_name_tx_id, R.id.org_reg_email_tx_id,
                R.id.org_reg_password_tx_id, R.id.org_reg_confirm_password_tx_id};
        String[] values = {"Clinic", uniqueEmail(), PW, PW};
        OrgRegisterActivity a = start(OrgRegisterActivity.class);
        for (int n = 0; n < ids.length; n++) {
            a.findViewById(R.id.org_reg_create_button_id).performClick();
            for (int k = 0; k < ids.length; k++) {
                assertEquals(k == n ? "Required." : null, error(a, ids[k]));
                ((EditText) a.findViewById(ids[k])).setError(null);
            }
            type(a, ids[n], values[n]);
        }
        // The last field is filled after the final click, so no create attempt ever had a complete
        // form. This is why no account or navigation should follow.
        idle();
        assertNull(auth.getCurrentUser());
        assertNull(next(a));
    }

    // Registration: mismatched passwords are refused before any account; a weak one is marked.
    @Test
    public void registerMismatchAndWeakPassword() {
        OrgRegisterActivity a = register("Clinic", uniqueEmail(), PW, PW + "x");
        // A mismatch is refused before any progress dialog is created, so the latest alert dialog
        // is still null.
        assertEquals("Passwords do not match.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(auth.getCurrentUser());

        // "abc" passes the form checks but the auth service rejects it. The progress dialog
        // appears and is dismissed, and the password field is marked.
        OrgRegisterActivity b = register("Clinic", uniqueEmail(), "abc", "abc");
        assertEquals("Password is too weak.", error(b, R.id.org_reg_password_tx_id));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(auth.getCurrentUser());
        assertNull(next(b));
    }

    // Registration: an existing email saves it and goes to log in instead.
    @Test
    public void registerExistingEmailGoesToLogin() {
        String email = uniqueEmail();
        account(email);
        // Registering an existing email with a different password saves the address for log in and
        // hands over to OrgLoginActivity, dismissing the dialog.
        OrgRegisterActivity a = register("Clinic", email, "another1", "another1");
        assertEquals("Email already exists. Please log in", ShadowToast.getTextOfLatestToast());
        assertEquals(email, prefs().getString("registered_email", ""));
        assertEquals(OrgLoginActivity.class.getName(), next(a));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(auth.getCurrentUser());
    }

    // Registration: no connection creates nothing.
    @Test
    public void registerOffline() {
        // Going offline before the click must stop registration before any account is created.
        TestSupport.offline();
        OrgRegisterActivity a = register("Clinic", uniqueEmail(), PW, PW);
        assertEquals("No internet connection.", ShadowToast.getTextOfLatestToast());
        assertNull(auth.getCurrentUser());
        assertNull(next(a));
    }

    // Verification: the mail goes to the new account; the button signs out and opens log in with the hint.
    @Test
    public void verifyEmailSendsMailThenLogIn() {
        String email = uniqueEmail();
        auth.createUserWithEmailAndPassword(email, PW);
        idle();
        // Started with the newly created user still signed in; the screen sends the verification
        // mail to that user.
        VerifyEmailActivity a = start(VerifyEmailActivity.class);
        idle();
        assertTrue(mailed(email, "verify your email"));
        assertEquals("Verification email has been sent to " + email,
                ((TextView) a.findViewById(R.id.verify_email_msg_tv_id)).getText().toString());
        FirebaseUser user = auth.getCurrentUser();
        // After the verification link is followed, the user object the test already holds reports
        // a verified email.
        TestSupport.followMailLink(email);
        assertTrue(user.isEmailVerified());

        // The log-in button signs out and passes needVerification "yes". The log-in screen shows
        // its hint only for that intent; started without it, the hint is GONE.
        a.findViewById(R.id.verify_email_login_btn_id).performClick();
        assertNull(auth.getCurrentUser());
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(OrgLoginActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("yes", i.getStringExtra("needVerification"));
        assertTrue(a.isFinishing());
        OrgLoginActivity login = start(OrgLoginActivity.class, i);
        assertEquals(View.VISIBLE, login.findViewById(R.id.org_login_need_verification_tv_id).getVisibility());
        assertEquals(View.GONE, start(OrgLoginActivity.class)
                .findViewById(R.id.org_login_need_verification_tv_id).getVisibility());
    }

    // Log in: a verified org goes on to OrgInfoActivity.
    @Test
    public void loginVerifiedGoesToOrgInfo() {
        String email = uniqueEmail();
        TestSupport.signedInVerifiedOrg(email, PW, "Clinic");
        // Signing out here makes the log-in screen perform a real sign-in instead of finding a
        // current user.
        auth.signOut();
        OrgLoginActivity a = login(null, email, PW);
        assertEquals(email, auth.getCurrentUser().getEmail());
        assertEquals("Log in successful", ShadowToast.getTextOfLatestToast());
        assertEquals(OrgInfoActivity.class.getName(), next(a));
        assertTrue(a.isFinishing());
    }

    // Log in: an unverified org goes to VerifyEmailActivity with its email saved.
    @Test
    public void loginUnverifiedGoesToVerify() {
        String email = uniqueEmail();
        account(email);
        // An unverified account signs in but is sent to VerifyEmailActivity, with its email saved
        // under registered_email.
        OrgLoginActivity a = login(null, email, PW);
        assertEquals(email, prefs().getString("registered_email", ""));
        assertEquals(VerifyEmailActivity.class.getName(), next(a));
        assertTrue(a.isFinishing());
    }

    // Log in: a wrong password shows the error snackbar and goes nowhere.
    @Test
    public void loginWrongPassword() {
        String email = uniqueEmail();
        account(email);
        OrgLoginActivity a = login(null, email, PW + "x");
        idle();
        // The wrong-password message is a snackbar, found by searching the whole decor view.
        assertTrue(shows(a.getWindow().getDecorView(), "Email and password does not match"));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(auth.getCurrentUser());
        assertNull(next(a));
        assertFalse(a.isFinishing());
        // Left while signing in: back on the screen, the progress dialog is gone.
        ActivityController<OrgLoginActivity> c = Robolectric.buildActivity(OrgLoginActivity.class).setup();
        type(c.get(), R.id.org_login_email_tx_id, email);
        type(c.get(), R.id.org_login_password_tx_id, PW + "x");
        c.get().findViewById(R.id.org_login_btn_id).performClick();
        c.pause().stop();
        idle();
        c.restart().resume();
        idle();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    // Log in: the empty email is marked first, then the empty password.
    @Test
    public void loginEmptyFields() {
        // With both fields empty only the email is marked. The password is marked on the next
        // click, once the email is filled.
        OrgLoginActivity a = login(null, "", "");
        assertEquals("Required.", error(a, R.id.org_login_email_tx_id));
        assertNull(error(a, R.id.org_login_password_tx_id));
        type(a, R.id.org_login_email_tx_id, uniqueEmail());
        a.findViewById(R.id.org_login_btn_id).performClick();
        assertEquals("Required.", error(a, R.id.org_login_password_tx_id));
        // Neither refused click got as far as creating a progress dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(next(a));
    }

    /**
     * Opens ForgotPasswordActivity from the log-in screen with the email already typed, so the
     * tests cover the email being carried over.
     */
    private static ForgotPasswordActivity forgot(String email) {
        OrgLoginActivity login = start(OrgLoginActivity.class);
        type(login, R.id.org_login_email_tx_id, email);
        login.findViewById(R.id.org_login_forgot_pass_btn_id).performClick();
        return start(ForgotPasswordActivity.class, shadowOf(login).getNextStartedActivity());
    }

    /**
     * Asserts the confirmation title before pressing Yes, so an unrelated dialog cannot be
     * confirmed by mistake.
     */
    private static void confirm() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure?", shadowOf(d).getTitle().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    // Forgot password (from log in, email carried over): the reset mail goes out only after Yes.
    @Test
    public void forgotPasswordSendsResetAfterConfirm() {
        String email = uniqueEmail();
        account(email);
        ForgotPasswordActivity a = forgot(email);
        // The first click only opens the confirmation, so no reset mail may be logged until
        // confirm() presses Yes.
        a.findViewById(R.id.forgot_pass_forgot_pass_btn_id).performClick();
        idle();
        assertFalse(mailed(email, "reset your password"));
        confirm();
        assertTrue(mailed(email, "reset your password"));
        assertTrue(ShadowToast.showedToast("Password reset email sent"));
        assertTrue(a.isFinishing());
    }

    // Forgot password: empty email, unknown email and no connection each get their toast.
    @Test
    public void forgotPasswordErrors() {
        // An empty email is refused with a toast, and no confirmation dialog is ever created.
        ForgotPasswordActivity a = forgot("");
        a.findViewById(R.id.forgot_pass_forgot_pass_btn_id).performClick();
        assertEquals("Please enter your registered email", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // An unknown address passes the confirmation but fails to send, and the screen stays open
        // for another try.
        String unknown = uniqueEmail();
        type(a, R.id.forgot_pass_email_tx_id, unknown);
        a.findViewById(R.id.forgot_pass_forgot_pass_btn_id).performClick();
        confirm();
        assertEquals("Error in sending password reset email", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        String email = uniqueEmail();
        account(email);
        // Offline is set only after the account exists, so the only thing refusing this send is
        // the lost connection.
        TestSupport.offline();
        type(a, R.id.forgot_pass_email_tx_id, email);
        a.findViewById(R.id.forgot_pass_forgot_pass_btn_id).performClick();
        confirm();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        assertFalse(mailed(email, "reset your password"));
    }
}
