package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for firebase-database's Query (not served here): a path with an order (by key, or by a child's value),
 * an upper bound or an exact value on that order, and a limit to the last n children. Results come from the
 * in-memory {@link Store}; listeners fire on the main looper.
 */
public class Query {

    final String path;
    private final String orderChild;
    private final boolean ordered;
    private final Object endAt;
    private final Object equalTo;
    private final int limitLast;

    Query(String path, boolean ordered, String orderChild, Object endAt, Object equalTo, int limitLast) {
        this.path = path;
        this.ordered = ordered;
        this.orderChild = orderChild;
        this.endAt = endAt;
        this.equalTo = equalTo;
        this.limitLast = limitLast;
    }

    public Query orderByKey() {
        return new Query(path, true, null, endAt, equalTo, limitLast);
    }

    public Query orderByChild(String child) {
        return new Query(path, true, child, endAt, equalTo, limitLast);
    }

    /** With orderByKey: children whose key sorts at or before key. */
    public Query endAt(String key) {
        return new Query(path, ordered, orderChild, key, equalTo, limitLast);
    }

    /** With orderByChild: children whose child value equals value (numbers compare as numbers). */
    public Query equalTo(double value) {
        return new Query(path, ordered, orderChild, endAt, value, limitLast);
    }

    public Query limitToLast(int limit) {
        return new Query(path, ordered, orderChild, endAt, equalTo, limit);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(path);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Store.INSTANCE.addListener(this, listener, null);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        Store.INSTANCE.addListener(this, null, listener);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Store.INSTANCE.readOnce(this, listener);
    }

    public void removeEventListener(ValueEventListener listener) {
        Store.INSTANCE.removeListener(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        Store.INSTANCE.removeListener(listener);
    }

    /** The node itself for a plain reference, else its matching children in query order (null when none). */
    Object run(Object node) {
        if (!ordered && endAt == null && equalTo == null && limitLast == 0) return node;
        List<Map.Entry<String, Object>> entries = new ArrayList<>(Store.children(node).entrySet());
        Comparator<Map.Entry<String, Object>> byKey = (a, b) -> Store.KEY_ORDER.compare(a.getKey(), b.getKey());
        entries.sort(orderChild == null ? byKey
                : Comparator.<Map.Entry<String, Object>, Object>comparing(e -> sortValue(e), Store.VALUE_ORDER).thenComparing(byKey));
        List<Map.Entry<String, Object>> kept = new ArrayList<>();
        for (Map.Entry<String, Object> e : entries) {
            if (equalTo != null && Store.VALUE_ORDER.compare(sortValue(e), equalTo) != 0) continue;
            if (endAt != null && (orderChild == null
                    ? Store.KEY_ORDER.compare(e.getKey(), (String) endAt)
                    : Store.VALUE_ORDER.compare(sortValue(e), endAt)) > 0) continue;
            kept.add(e);
        }
        if (limitLast > 0 && kept.size() > limitLast) kept = kept.subList(kept.size() - limitLast, kept.size());
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : kept) result.put(e.getKey(), e.getValue());
        return result.isEmpty() ? null : result;
    }

    private Object sortValue(Map.Entry<String, Object> entry) {
        Object node = entry.getValue();
        for (String part : Store.split(orderChild)) node = node instanceof Map ? Store.asMap(node).get(part) : null;
        return node;
    }
}
