package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Stand-in for the Firebase Realtime Database client's local store and event machinery (firebase-database is not
 * served here): the one in-memory tree of this process, the listeners registered on it and the key generator.
 * Nodes are Maps (sorted by key), Long, Double, String or Boolean; beans are mapped by Gson. A write replaces the
 * maps along its path (old snapshots stay intact) and every affected listener gets its events on the main looper.
 */
final class Store {

    static final Store INSTANCE = new Store();

    private static final Gson GSON = new Gson();
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    /** Keys that read as 32-bit integers come first, in numeric order; the rest follow as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer x = asIndex(a), y = asIndex(b);
        if (x != null && y != null) return Integer.compare(x, y);
        if (x != null) return -1;
        if (y != null) return 1;
        return a.compareTo(b);
    };

    /** Order of orderByChild: missing, false, true, numbers, strings, objects. */
    static final Comparator<Object> VALUE_ORDER = (a, b) -> {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (a instanceof Long && b instanceof Long) return Long.compare((Long) a, (Long) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        return a instanceof String ? ((String) a).compareTo((String) b) : 0;
    };

    private Object root;
    private final List<Registration> registrations = new ArrayList<>();
    private long lastPushTime;
    private long pushCount;

    /** A listener on a query, with the result it last saw. */
    private static final class Registration {
        final Query query;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        Object last;
        boolean seen;
        volatile boolean active = true;

        Registration(Query query, ValueEventListener valueListener, ChildEventListener childListener) {
            this.query = query;
            this.valueListener = valueListener;
            this.childListener = childListener;
        }
    }

    synchronized Object get(String path) {
        Object node = root;
        for (String part : split(path)) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(part);
        }
        return node;
    }

    synchronized void set(String path, Object value) {
        root = with(root, split(path), 0, toTree(value));
        for (Registration r : registrations) {
            if (related(r.query.path, path)) fire(r, r.query.run(get(r.query.path)));
        }
    }

    synchronized void addListener(Query query, ValueEventListener valueListener, ChildEventListener childListener) {
        Registration r = new Registration(query, valueListener, childListener);
        registrations.add(r);
        fire(r, query.run(get(query.path)));
    }

    synchronized void removeListener(Object listener) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration r = it.next();
            if (r.valueListener == listener || r.childListener == listener) {
                r.active = false;
                it.remove();
            }
        }
    }

    /** Runs the handler on the current value and commits what it returns, as one step. */
    void runTransaction(DatabaseReference ref, Transaction.Handler handler) {
        DataSnapshot snapshot;
        boolean committed;
        synchronized (this) {
            MutableData data = new MutableData(get(ref.path));
            Transaction.Result result = handler.doTransaction(data);
            committed = result.success;
            if (committed) set(ref.path, result.data.value);
            snapshot = new DataSnapshot(ref, get(ref.path));
        }
        post(() -> handler.onComplete(null, committed, snapshot));
    }

    /** 8 characters of time and 12 of a running count, so keys sort in creation order. */
    synchronized String pushKey() {
        lastPushTime = Math.max(lastPushTime, System.currentTimeMillis());
        char[] key = new char[20];
        long time = lastPushTime, count = ++pushCount;
        for (int i = 7; i >= 0; i--, time >>>= 6) key[i] = PUSH_CHARS.charAt((int) (time & 63));
        for (int i = 19; i >= 8; i--, count >>>= 6) key[i] = PUSH_CHARS.charAt((int) (count & 63));
        return new String(key);
    }

    /** Compares the new result with the last one and posts the events that tell the difference. */
    private void fire(Registration r, Object result) {
        Object old = r.last;
        boolean initial = !r.seen;
        r.seen = true;
        if (!initial && Objects.equals(old, result)) return;
        r.last = result;
        DatabaseReference ref = r.query.getRef();
        if (r.valueListener != null) {
            DataSnapshot snapshot = new DataSnapshot(ref, result);
            post(() -> { if (r.active) r.valueListener.onDataChange(snapshot); });
            return;
        }
        Map<String, Object> before = children(old), after = children(result);
        for (Map.Entry<String, Object> e : before.entrySet()) {
            if (!after.containsKey(e.getKey())) {
                DataSnapshot snapshot = new DataSnapshot(ref.child(e.getKey()), e.getValue());
                post(() -> { if (r.active) r.childListener.onChildRemoved(snapshot); });
            }
        }
        String previous = null;
        for (Map.Entry<String, Object> e : after.entrySet()) {
            boolean added = !before.containsKey(e.getKey());
            if (added || !Objects.equals(before.get(e.getKey()), e.getValue())) {
                DataSnapshot snapshot = new DataSnapshot(ref.child(e.getKey()), e.getValue());
                String prev = previous;
                post(() -> {
                    if (!r.active) return;
                    if (added) r.childListener.onChildAdded(snapshot, prev);
                    else r.childListener.onChildChanged(snapshot, prev);
                });
            }
            previous = e.getKey();
        }
    }

    /** Reads the query's current result once. */
    void readOnce(Query query, ValueEventListener listener) {
        DataSnapshot snapshot = new DataSnapshot(query.getRef(), query.run(get(query.path)));
        post(() -> listener.onDataChange(snapshot));
    }

    static void post(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

    /** A write at one path concerns a listener at another when one path lies within the other. */
    private static boolean related(String a, String b) {
        return a.isEmpty() || b.isEmpty() || (a + "/").startsWith(b + "/") || (b + "/").startsWith(a + "/");
    }

    static List<String> split(String path) {
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/")) if (!part.isEmpty()) parts.add(part);
        return parts;
    }

    /** A copy of node with value at parts[i..]; maps left empty disappear, as in the real database. */
    private static Object with(Object node, List<String> parts, int i, Object value) {
        if (i == parts.size()) return value;
        Map<String, Object> map = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) map.putAll(asMap(node));
        Object child = with(map.get(parts.get(i)), parts, i + 1, value);
        if (child == null) map.remove(parts.get(i));
        else map.put(parts.get(i), child);
        return map.isEmpty() ? null : map;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object node) {
        return (Map<String, Object>) node;
    }

    static Map<String, Object> children(Object node) {
        return node instanceof Map ? asMap(node) : new LinkedHashMap<>();
    }

    /** Bean, map or primitive to a tree node, through Gson's JSON tree. */
    static Object toTree(Object value) {
        return value == null ? null : fromJson(GSON.toJsonTree(value));
    }

    /** A tree node to an instance of cls, through Gson's JSON tree. */
    static <T> T fromTree(Object node, Class<T> cls) {
        return node == null ? null : GSON.fromJson(toJson(node), cls);
    }

    private static Object fromJson(JsonElement json) {
        if (json.isJsonObject()) {
            Map<String, Object> map = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
                Object child = fromJson(e.getValue());
                if (child != null) map.put(e.getKey(), child);
            }
            return map.isEmpty() ? null : map;
        }
        if (json.isJsonArray()) {
            Map<String, Object> map = new TreeMap<>(KEY_ORDER);
            JsonArray array = json.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                Object child = fromJson(array.get(i));
                if (child != null) map.put(String.valueOf(i), child);
            }
            return map.isEmpty() ? null : map;
        }
        if (!json.isJsonPrimitive()) return null;
        JsonPrimitive p = json.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isString()) return p.getAsString();
        Number n = p.getAsNumber();
        if (n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte) return n.longValue();
        double d = n.doubleValue();
        return d == Math.rint(d) && Math.abs(d) < 9.0e15 ? (Object) (long) d : (Object) d;
    }

    private static JsonElement toJson(Object node) {
        if (node instanceof Map) {
            Map<String, Object> map = asMap(node);
            boolean array = true;
            int i = 0;
            for (String key : map.keySet()) array &= key.equals(String.valueOf(i++));
            if (array) {
                JsonArray json = new JsonArray();
                for (Object child : map.values()) json.add(toJson(child));
                return json;
            }
            JsonObject json = new JsonObject();
            for (Map.Entry<String, Object> e : map.entrySet()) json.add(e.getKey(), toJson(e.getValue()));
            return json;
        }
        if (node instanceof Boolean) return new JsonPrimitive((Boolean) node);
        if (node instanceof Number) return new JsonPrimitive((Number) node);
        return new JsonPrimitive((String) node);
    }

    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return (Boolean) value ? 2 : 1;
        if (value instanceof Number) return 3;
        if (value instanceof String) return 4;
        return 5;
    }

    private static Integer asIndex(String key) {
        try {
            int n = Integer.parseInt(key);
            return String.valueOf(n).equals(key) ? n : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
