package app.chat.firebase;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

/**
 * A listener attached to a query, kept so that it can be detached later. Either listener may be null.
 */
public final class ChatQueryListener {

    private final Query query;
    private final ValueEventListener valueListener;
    private final ChildEventListener childListener;

    public ChatQueryListener(Query query, ValueEventListener valueListener, ChildEventListener childListener) {
        this.query = query;
        this.valueListener = valueListener;
        this.childListener = childListener;
    }

    public void detach() {
        if (valueListener != null) query.removeEventListener(valueListener);
        if (childListener != null) query.removeEventListener(childListener);
    }
}
