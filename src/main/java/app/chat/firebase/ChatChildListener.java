/*
 * Typed callbacks for a watched query's child additions, changes and removals, plus database
 * errors.
 */
package app.chat.firebase;

import com.google.firebase.database.DatabaseError;

public interface ChatChildListener<T> {
    void onChildAdded(T model);

    void onChildChanged(T model);

    void onChildRemoved(T model);

    void onError(DatabaseError error);
}
