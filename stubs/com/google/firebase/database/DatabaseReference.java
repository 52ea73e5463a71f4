package com.google.firebase.database;

/**
 * Stand-in for firebase-database's DatabaseReference (not served here): a path in the in-memory {@link Store}
 * that can be written, extended with children and push keys, and changed by a transaction.
 */
public class DatabaseReference extends Query {

    DatabaseReference(String path) {
        super(String.join("/", Store.split(path)), false, null, null, null, 0);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(path + "/" + pathString);
    }

    /** A new child whose key sorts after every key pushed before it. */
    public DatabaseReference push() {
        return child(Store.INSTANCE.pushKey());
    }

    /** Writes value (a bean, map, string, number or boolean; null removes the node). */
    public void setValue(Object value) {
        Store.INSTANCE.set(path, value);
    }

    /** Every node is held in memory already, so there is nothing to keep in sync. */
    public void keepSynced(boolean keepSynced) {
    }

    public void runTransaction(Transaction.Handler handler) {
        Store.INSTANCE.runTransaction(this, handler);
    }

    /** The last path segment; null at the root. */
    public String getKey() {
        int slash = path.lastIndexOf('/');
        return path.isEmpty() ? null : path.substring(slash + 1);
    }

    /** null at the root. */
    public DatabaseReference getParent() {
        return path.isEmpty() ? null : new DatabaseReference(path.substring(0, Math.max(0, path.lastIndexOf('/'))));
    }

    @Override
    public DatabaseReference getRef() {
        return this;
    }
}
