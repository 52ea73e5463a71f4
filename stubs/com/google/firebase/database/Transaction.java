package com.google.firebase.database;

/**
 * Stand-in for firebase-database's Transaction (not served here): a handler that computes a node's new value from
 * its current one, and the result it returns.
 */
public class Transaction {

    public interface Handler {
        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }

    public static class Result {
        final boolean success;
        final MutableData data;

        Result(boolean success, MutableData data) {
            this.success = success;
            this.data = data;
        }
    }

    /** Commits the handler's data. */
    public static Result success(MutableData resultData) {
        return new Result(true, resultData);
    }
}
