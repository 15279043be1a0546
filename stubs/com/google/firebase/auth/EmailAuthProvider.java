// Stand-in for Firebase Authentication's EmailAuthProvider: an email and password credential.
package com.google.firebase.auth;

public class EmailAuthProvider {

    public static AuthCredential getCredential(final String email, final String password) {
        return new AuthCredential() {
            @Override
            void check(FirebaseUser user) throws FirebaseAuthException {
                if (user.getEmail() == null || !user.getEmail().equalsIgnoreCase(email)
                        || !user.password.equals(password)) {
                    // Throws the base exception, where Firebase throws its invalid-credentials
                    // subclass.
                    throw new FirebaseAuthException("The email or password is wrong");
                }
            }
        };
    }
}
