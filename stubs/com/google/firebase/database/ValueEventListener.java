package com.google.firebase.database;

/**
 * Stand-in for firebase-database's ValueEventListener (not served here): told of a reference's or query's whole
 * value when attached and on every change.
 */
public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
