// Stand-in for Firebase Realtime Database's FirebaseDatabase: one in-process tree for the whole app
// process, written and listened to on the main looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random random = new Random();
    private static final int[] lastPushRandom = new int[12];
    private static long lastPushTime;
    private static FirebaseDatabase instance;

    // Children sort as the service sorts them: integer keys first by value, then the rest as text.
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer x = index(a), y = index(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null || y != null) return x != null ? -1 : 1;
        return a.compareTo(b);
    };

    private boolean persistenceEnabled;
    // Null when empty; otherwise a TreeMap whose leaves are String, Long, Double or Boolean. A
    // write copies the maps along its path, so snapshots can share the old tree safely.
    private Object root;
    private final List<Listening> listenings = new ArrayList<>();

    private static class Listening {
        final String[] path;
        final ValueEventListener listener;
        boolean started;
        Object last;

        Listening(String[] path, ValueEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    /**
     * The flag is only stored and nothing reads it. Firebase throws if this is called after the
     * instance has already been used, for example after getReference().
     */
    public void setPersistenceEnabled(boolean enabled) {
        persistenceEnabled = enabled;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new String[0]);
    }

    static void post(Runnable work) {
        new Handler(Looper.getMainLooper()).post(work);
    }

    // Applies the writes (path -> normalized value) together, then tells the listeners whose data
    // changed, then completes.
    Task<Void> apply(final Map<String[], Object> writes, final DatabaseReference ref,
                     final DatabaseReference.CompletionListener listener) {
        final TaskCompletionSource<Void> done = new TaskCompletionSource<>();
        post(() -> {
            for (Map.Entry<String[], Object> write : writes.entrySet()) {
                root = put(root, write.getKey(), 0, write.getValue());
            }
            for (Listening l : new ArrayList<>(listenings)) {
                Object now = get(root, l.path);
                if (l.started && listenings.contains(l) && !Objects.equals(now, l.last)) {
                    l.last = now;
                    l.listener.onDataChange(new DataSnapshot(key(l.path), now));
                }
            }
            if (listener != null) listener.onComplete(null, ref);
            done.setResult(null);
        });
        return done.getTask();
    }

    void listen(final String[] path, final ValueEventListener listener, final boolean keep) {
        final Listening l = new Listening(path, listener);
        listenings.add(l);
        post(() -> {
            if (!listenings.contains(l)) return;
            if (!keep) listenings.remove(l);
            l.started = true;
            l.last = get(root, path);
            listener.onDataChange(new DataSnapshot(key(path), l.last));
        });
    }

    void unlisten(String[] path, ValueEventListener listener) {
        for (Listening l : new ArrayList<>(listenings)) {
            if (l.listener == listener && String.join("/", l.path).equals(String.join("/", path))) {
                listenings.remove(l);
            }
        }
    }

    static Object get(Object node, String[] path) {
        for (String key : path) node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        return node;
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, String[] path, int i, Object value) {
        if (i == path.length) return value;
        if (value == null && !(node instanceof TreeMap)) return node;
        TreeMap<String, Object> copy = node instanceof TreeMap
                ? new TreeMap<>((TreeMap<String, Object>) node) : new TreeMap<>(KEY_ORDER);
        Object child = put(copy.get(path[i]), path, i + 1, value);
        if (child == null) copy.remove(path[i]);
        else copy.put(path[i], child);
        return copy.isEmpty() ? null : copy;
    }

    static String key(String[] path) {
        return path.length == 0 ? null : path[path.length - 1];
    }

    static String[] split(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) {
            if (!key.isEmpty()) keys.add(checkKey(key));
        }
        return keys.toArray(new String[0]);
    }

    static String[] concat(String[] a, String[] b) {
        String[] path = new String[a.length + b.length];
        System.arraycopy(a, 0, path, 0, a.length);
        System.arraycopy(b, 0, path, a.length, b.length);
        return path;
    }

    static String checkKey(String key) {
        boolean bad = key.isEmpty();
        for (char c : key.toCharArray()) bad |= ".#$[]/".indexOf(c) >= 0 || c < 32 || c == 127;
        if (bad) {
            throw new DatabaseException("Invalid key '" + key
                    + "': keys must be non-empty and contain no '.', '#', '$', '[', ']', '/' or control characters");
        }
        return key;
    }

    // Turns a value the app writes into what the tree stores; whole numbers become Long, as the
    // service stores them, and ServerValue.TIMESTAMP becomes the time of the write.
    static Object normalize(Object value, long now) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Long) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if ((double) (long) d == d) return (long) d;
            return d;
        }
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            if (map.size() == 1 && "timestamp".equals(map.get(".sv"))) return now;
            TreeMap<String, Object> node = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<?, ?> e : map.entrySet()) {
                String key = checkKey(String.valueOf(e.getKey()));
                Object child = normalize(e.getValue(), now);
                if (child != null) node.put(key, child);
            }
            return node.isEmpty() ? null : node;
        }
        // A List or a custom object is refused here. Firebase stores a List as children keyed 0,
        // 1, 2 and a custom object as its fields.
        throw new DatabaseException("Can't store a value of type " + value.getClass().getName());
    }

    static synchronized String pushKey() {
        long now = System.currentTimeMillis();
        if (now != lastPushTime) {
            lastPushTime = now;
            for (int i = 0; i < 12; i++) lastPushRandom[i] = random.nextInt(64);
        } else {
            // Same millisecond: count up, so keys stay unique and in order.
            int i = 11;
            while (i >= 0 && lastPushRandom[i] == 63) lastPushRandom[i--] = 0;
            if (i >= 0) lastPushRandom[i]++;
        }
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--, now /= 64) key[i] = PUSH_CHARS.charAt((int) (now % 64));
        for (int i = 0; i < 12; i++) key[8 + i] = PUSH_CHARS.charAt(lastPushRandom[i]);
        return new String(key);
    }

    private static Integer index(String key) {
        try {
            Integer n = Integer.valueOf(key);
            return n.toString().equals(key) ? n : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
