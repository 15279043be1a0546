/*
 * Enables Firebase Realtime Database disk persistence once at app start, before any other database
 * use.
 */
package com.quanetix.free;

import android.app.Application;

import com.google.firebase.database.FirebaseDatabase;

public class Free extends Application{

    public void onCreate() {
        super.onCreate();
        FirebaseDatabase.getInstance().setPersistenceEnabled(true);
    }
}
