// Stand-in for Firebase Authentication's FirebaseUser: one account of the in-memory FirebaseAuth.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseUser {

    private final String uid = UUID.randomUUID().toString().replace("-", "");
    private final String email;
    private String displayName;
    String password;
    boolean emailVerified;

    FirebaseUser(String email, String password) {
        this.email = email;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public Task<Void> reauthenticate(final AuthCredential credential) {
        return FirebaseAuth.later(() -> {
            credential.check(this);
            return null;
        });
    }

    public Task<Void> updatePassword(final String newPassword) {
        return FirebaseAuth.later(() -> {
            if (newPassword.length() < 6) {
                throw new FirebaseAuthWeakPasswordException("The password must be at least 6 characters");
            }
            password = newPassword;
            return null;
        });
    }

    public Task<Void> updateProfile(final UserProfileChangeRequest request) {
        return FirebaseAuth.later(() -> {
            displayName = request.displayName;
            return null;
        });
    }

    /**
     * No recent sign-in is required here for delete() or updatePassword(). Firebase can fail both
     * with FirebaseAuthRecentLoginRequiredException.
     */
    public Task<Void> delete() {
        return FirebaseAuth.later(() -> {
            FirebaseAuth.getInstance().remove(this);
            return null;
        });
    }

    public Task<Void> sendEmailVerification() {
        return FirebaseAuth.later(() -> {
            if (email == null) throw new FirebaseAuthException("This account has no email");
            FirebaseAuth.getInstance().sendVerification(this);
            return null;
        });
    }
}
