// Stand-in for Firebase Authentication's GoogleAuthProvider. With no Google server to ask, the
// stand-in can't check a Google ID token, so a credential from it never passes.
package com.google.firebase.auth;

public class GoogleAuthProvider {

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential() {
            @Override
            void check(FirebaseUser user) throws FirebaseAuthException {
                throw new FirebaseAuthException("A Google ID token can't be verified here");
            }
        };
    }
}
