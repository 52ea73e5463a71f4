package com.google.firebase.database;

/**
 * Stand-in for firebase-database's ChildEventListener (not served here): told of each child of a query's result as
 * it joins (all current ones when attached), changes or leaves that result.
 */
public interface ChildEventListener {
    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
