// Stand-in for Firebase Authentication's FirebaseAuthException: a sign-in or account request refused.
package com.google.firebase.auth;

public class FirebaseAuthException extends Exception {
    public FirebaseAuthException(String message) {
        super(message);
    }
}
