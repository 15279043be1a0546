// Stand-in for Firebase Authentication's AuthCredential: proof of who the user is, checked on
// reauthentication.
package com.google.firebase.auth;

public abstract class AuthCredential {
    abstract void check(FirebaseUser user) throws FirebaseAuthException;
}
