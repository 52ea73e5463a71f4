package com.google.firebase.database;

/**
 * Stand-in for firebase-database's FirebaseDatabase (not served here): every instance opens the one in-memory
 * tree of this process ({@link Store}), whatever its URL.
 */
public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance(String url) {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }
}
