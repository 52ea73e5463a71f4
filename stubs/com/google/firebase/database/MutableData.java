package com.google.firebase.database;

/**
 * Stand-in for firebase-database's MutableData (not served here): the value a transaction handler reads and
 * replaces.
 */
public class MutableData {

    Object value;

    MutableData(Object value) {
        this.value = value;
    }

    /** null when there is no data here. */
    public <T> T getValue(Class<T> valueType) {
        return Store.fromTree(value, valueType);
    }

    public void setValue(Object value) {
        this.value = Store.toTree(value);
    }
}
