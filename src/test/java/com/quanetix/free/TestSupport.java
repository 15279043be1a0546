package com.quanetix.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/** What the tests share: the main looper, accounts, the database tree, the network. */
final class TestSupport {

    private TestSupport() {
    }

    /** Runs what the stand-ins posted to the main looper, and what that posts in turn. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts a screen from the intent its caller sends, and lets its first callbacks run. */
    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    static <T extends Activity> T start(Class<T> screen) {
        return start(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    /** A fresh address for each test, so listeners of earlier tests stay quiet. */
    static String uniqueEmail() {
        return "org" + UUID.randomUUID().toString().substring(0, 8) + "@gmail.com";
    }

    /** The database key of an email, escaped as the app escapes it. */
    static String key(String email) {
        return email.replace(".", "dot").replace("#", "hash").replace("$", "dollar")
                .replace("/", "fSlash").replace("[", "lBracket").replace("]", "rBracket");
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.quanetix.free", Context.MODE_PRIVATE);
    }

    /** Follows the link of the latest mail sent to this address (verification or reset). */
    static void followMailLink(String email) {
        List<ShadowLog.LogItem> mails = ShadowLog.getLogsForTag("FirebaseAuth");
        for (int i = mails.size() - 1; i >= 0; i--) {
            String msg = mails.get(i).msg;
            if (msg.contains(email)) {
                FirebaseAuth.getInstance().applyActionCode(msg.substring(msg.lastIndexOf(' ') + 1));
                idle();
                return;
            }
        }
        throw new AssertionError("no mail to " + email);
    }

    /** An org account with a verified email, signed in, as after registration and the mail. */
    static void signedInVerifiedOrg(String email, String password, String name) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.signOut();
        auth.createUserWithEmailAndPassword(email, password);
        idle();
        auth.getCurrentUser().updateProfile(new com.google.firebase.auth.UserProfileChangeRequest
                .Builder().setDisplayName(name).build());
        auth.getCurrentUser().sendEmailVerification();
        idle();
        followMailLink(email);
    }

    /** The value at a path of the database tree, read once. */
    static DataSnapshot read(String path) {
        final AtomicReference<DataSnapshot> result = new AtomicReference<>();
        FirebaseDatabase.getInstance().getReference().child(path)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        result.set(dataSnapshot);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
        idle();
        return result.get();
    }

    static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }
}
