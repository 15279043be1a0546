// Stand-in for Firebase Realtime Database's DatabaseException: a bad key, value or conversion.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    DatabaseException(String message) {
        super(message);
    }
}
