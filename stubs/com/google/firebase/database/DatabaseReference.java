// Stand-in for Firebase Realtime Database's DatabaseReference: reads and writes one location of the
// in-process tree.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.LinkedHashMap;
import java.util.Map;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(FirebaseDatabase database, String[] path) {
        super(database, path);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, FirebaseDatabase.concat(path, FirebaseDatabase.split(pathString)));
    }

    public DatabaseReference push() {
        return child(FirebaseDatabase.pushKey());
    }

    public String getKey() {
        return FirebaseDatabase.key(path);
    }

    public Task<Void> setValue(Object value) {
        Map<String[], Object> writes = new LinkedHashMap<>();
        // Placeholders such as ServerValue.TIMESTAMP get this device's clock here, where Firebase
        // fills in its server's time.
        writes.put(path, FirebaseDatabase.normalize(value, System.currentTimeMillis()));
        return database.apply(writes, this, null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        return database.apply(writes(update), this, null);
    }

    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        database.apply(writes(update), this, listener);
    }

    // Each key is a path below this location ("a/b"); a null value deletes it.
    private Map<String[], Object> writes(Map<String, Object> update) {
        long now = System.currentTimeMillis();
        Map<String[], Object> writes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            writes.put(FirebaseDatabase.concat(path, FirebaseDatabase.split(e.getKey())),
                    FirebaseDatabase.normalize(e.getValue(), now));
        }
        return writes;
    }
}
