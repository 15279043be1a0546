// Stand-in for Firebase Authentication's FirebaseAuth: email/password and anonymous accounts kept in
// memory for the app process. Mails go to android.util.Log (tag FirebaseAuth) with an action code.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

public class FirebaseAuth {

    private static FirebaseAuth instance;

    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private final Map<String, FirebaseUser> verificationCodes = new HashMap<>();
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    public Task<AuthResult> createUserWithEmailAndPassword(final String email, final String password) {
        // Only the password length is checked here. Firebase also rejects a badly formatted email
        // with FirebaseAuthInvalidCredentialsException.
        return later(() -> {
            if (password.length() < 6) {
                throw new FirebaseAuthWeakPasswordException("The password must be at least 6 characters");
            }
            if (accounts.containsKey(lower(email))) {
                throw new FirebaseAuthUserCollisionException("The email address is already in use by another account");
            }
            FirebaseUser user = new FirebaseUser(email, password);
            accounts.put(lower(email), user);
            return signIn(user);
        });
    }

    public Task<AuthResult> signInWithEmailAndPassword(final String email, final String password) {
        return later(() -> {
            FirebaseUser user = accounts.get(lower(email));
            // Both failures throw a plain FirebaseAuthException here. Firebase throws
            // FirebaseAuthInvalidUserException for an unknown email and
            // FirebaseAuthInvalidCredentialsException for a wrong password.
            if (user == null) throw new FirebaseAuthException("There is no account with this email");
            if (!user.password.equals(password)) throw new FirebaseAuthException("The password is wrong");
            return signIn(user);
        });
    }

    public Task<AuthResult> signInAnonymously() {
        // An anonymous user already signed in is kept, as the service keeps it.
        return later(() -> signIn(currentUser != null && currentUser.getEmail() == null
                ? currentUser : new FirebaseUser(null, null)));
    }

    public Task<Void> sendPasswordResetEmail(final String email) {
        return later(() -> {
            FirebaseUser user = accounts.get(lower(email));
            if (user == null) throw new FirebaseAuthException("There is no account with this email");
            mail(user, "reset your password");
            return null;
        });
    }

    // What following the link in a verification mail does.
    public Task<Void> applyActionCode(final String code) {
        return later(() -> {
            FirebaseUser user = verificationCodes.remove(code);
            if (user == null) throw new FirebaseAuthException("The action code is invalid or was used already");
            user.emailVerified = true;
            return null;
        });
    }

    void sendVerification(FirebaseUser user) {
        verificationCodes.put(mail(user, "verify your email"), user);
    }

    void remove(FirebaseUser user) {
        if (user.getEmail() != null) accounts.remove(lower(user.getEmail()));
        if (currentUser == user) currentUser = null;
    }

    private String mail(FirebaseUser user, String what) {
        String code = UUID.randomUUID().toString().replace("-", "");
        Log.i("FirebaseAuth", "Mail to " + user.getEmail() + ": follow the link to " + what
                + ", action code " + code);
        return code;
    }

    private AuthResult signIn(final FirebaseUser user) {
        currentUser = user;
        return () -> user;
    }

    private static String lower(String email) {
        return email.toLowerCase(Locale.ROOT);
    }

    // Runs the work later on the main looper and completes the task with its result or exception.
    static <T> Task<T> later(final Callable<T> work) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                source.setResult(work.call());
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }
}
