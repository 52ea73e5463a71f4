package app.chat.firebase;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.ypylibs.data.model.ChatUserModel;
import com.ypylibs.data.model.MessageModel;
import com.ypylibs.data.model.PrivateChatModel;

import java.util.ArrayList;

import javax.inject.Inject;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Attaches listeners and single reads to realtime database queries and hands their data on as models, each
 * carrying the database key it was read from. Callbacks arrive on the main thread.
 */
public final class FbRealtimeDatabase {

    @Inject
    public FbRealtimeDatabase() {
    }

    /** Child events of the query as models; returns the attached listener so it can be removed. */
    public <T> ChildEventListener attachChildListener(Query query, Class<T> cls, ChatChildListener<T> listener) {
        return query.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                T model = convert(snapshot, cls, listener::onError);
                if (model != null) listener.onChildAdded(model);
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
                T model = convert(snapshot, cls, listener::onError);
                if (model != null) listener.onChildChanged(model);
            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
                T model = convert(snapshot, cls, listener::onError);
                if (model != null) listener.onChildRemoved(model);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                listener.onError(error);
            }
        });
    }

    /**
     * The node's value as a model now and on every change (null while the node is empty); returns the attached
     * listener so it can be removed.
     */
    public <T> ValueEventListener attachValueListener(
        DatabaseReference ref,
        Class<T> cls,
        Function1<? super T, Unit> onData,
        Function1<? super DatabaseError, Unit> onError
    ) {
        return ref.addValueEventListener(new ModelReader<>(cls, onData, onError));
    }

    /** Reads the query once and hands on its children as models, in query order. */
    public <T> void fetchList(
        Query query,
        Class<T> cls,
        Function1<? super ArrayList<T>, Unit> onData,
        Function1<? super DatabaseError, Unit> onError
    ) {
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                ArrayList<T> models = new ArrayList<>();
                for (DataSnapshot child : snapshot.getChildren()) {
                    T model = convert(child, cls, onError == null ? null : onError::invoke);
                    if (model == null) return;
                    models.add(model);
                }
                onData.invoke(models);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                if (onError != null) onError.invoke(error);
            }
        });
    }

    /** Reads the node once and hands on its value as a model (null when the node is empty). */
    public <T> void fetchSingle(
        DatabaseReference ref,
        Class<T> cls,
        Function1<? super T, Unit> onData,
        Function1<? super DatabaseError, Unit> onError
    ) {
        ref.addListenerForSingleValueEvent(new ModelReader<>(cls, onData, onError));
    }

    /**
     * Reads the query's children once and hands them to writer, which updates each; onError may be null, and then
     * a failed read is dropped.
     */
    public <T> void updateEachChild(
        Query query,
        Class<T> cls,
        Function1<? super ArrayList<T>, Unit> writer,
        Function1<? super DatabaseError, Unit> onError
    ) {
        fetchList(query, cls, writer, onError);
    }

    /** Hands a node's value on as a model, or a conversion failure to onError. */
    private static final class ModelReader<T> implements ValueEventListener {
        private final Class<T> cls;
        private final Function1<? super T, Unit> onData;
        private final Function1<? super DatabaseError, Unit> onError;

        ModelReader(Class<T> cls, Function1<? super T, Unit> onData, Function1<? super DatabaseError, Unit> onError) {
            this.cls = cls;
            this.onData = onData;
            this.onError = onError;
        }

        @Override
        public void onDataChange(DataSnapshot snapshot) {
            T model = convert(snapshot, cls, onError::invoke);
            if (model != null || !snapshot.exists()) onData.invoke(model);
        }

        @Override
        public void onCancelled(DatabaseError error) {
            onError.invoke(error);
        }
    }

    private interface ErrorSink {
        void onError(DatabaseError error);
    }

    /**
     * The snapshot as a model with its keys: a message or chat gets its own key, a chat's users "user1"/"user2"
     * under the chat's key, a chat user its key and its parent's key. A value that does not fit cls goes to
     * onError (if any) and gives null.
     */
    static <T> T convert(DataSnapshot snapshot, Class<T> cls, ErrorSink onError) {
        T model;
        try {
            model = snapshot.getValue(cls);
        } catch (RuntimeException e) {
            if (onError != null) onError.onError(DatabaseError.fromException(e));
            return null;
        }
        String key = snapshot.getKey();
        if (model instanceof MessageModel) {
            ((MessageModel) model).setKey(key);
        } else if (model instanceof PrivateChatModel) {
            PrivateChatModel chat = (PrivateChatModel) model;
            chat.setKey(key);
            setKeys(chat.getUser1(), "user1", key);
            setKeys(chat.getUser2(), "user2", key);
        } else if (model instanceof ChatUserModel) {
            DatabaseReference parent = snapshot.getRef().getParent();
            setKeys((ChatUserModel) model, key, parent == null ? null : parent.getKey());
        }
        return model;
    }

    private static void setKeys(ChatUserModel user, String key, String parentKey) {
        if (user != null) {
            user.setKey(key);
            user.setParentKey(parentKey);
        }
    }
}
