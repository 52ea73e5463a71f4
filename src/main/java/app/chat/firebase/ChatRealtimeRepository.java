package app.chat.firebase;

import com.library.base.utils.LogUtils;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.ypylibs.data.model.BaseMessageModel;
import com.ypylibs.data.model.ChatUserModel;
import com.ypylibs.data.model.MessageModel;
import com.ypylibs.data.model.PrivateChatModel;

import java.util.ArrayList;

import javax.inject.Inject;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Wraps the realtime database for chat paths and records every listener it attaches so that
 * removeAllListeners can detach them together.
 */
public final class ChatRealtimeRepository {

    public final FbRealtimeDatabase database;

    /**
     * Becomes null after removeAllListeners; the listen methods then still attach their listeners
     * but no longer record them, so those are never detached here.
     */
    public ArrayList<ChatQueryListener> listeners;

    @Inject
    public ChatRealtimeRepository(FbRealtimeDatabase database) {
        this.database = database;
        listeners = new ArrayList<>();
    }

    /**
     * Hàm lắng nghe sự thay đổi của list data query theo node path được cung cấp,
     * cần implement callback functions {@link ChatChildListener} để nhận dữ liệu trả về.
     *
     * @param fbPath    node path cho dải dữ liệu cần query
     *
     * @param listener  các callbacks listener
     */
    public final void listenChatMessages(
        String fbPath,
        ChatChildListener<MessageModel> listener
    ) {
        try {
            FirebaseDatabase database = FirebaseDatabase.getInstance("https://console.firebase.google.com/project/your-project-id/");
            DatabaseReference myRef = database.getReference().child(fbPath);
            myRef.keepSynced(true);
            LogUtils.logD("DCM", "=======>addChatMsgDataChangeListener =" + fbPath);
            // Push keys sort in creation order, so ordering by key and taking the last 100 keeps
            // only the newest 100 messages live.
            Query query = myRef.orderByKey()
                .limitToLast(100);
            ChildEventListener childListener = this.database.attachChildListener(
                query,
                MessageModel.class, listener
            );
            if (listeners != null) {
                // Recorded so removeAllListeners can detach it later.
                listeners.add(new ChatQueryListener(query, null, childListener));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * push() creates a new unique child key, so each call appends a message and never replaces
     * one.
     */
    public final void sendMessage(String fbPath, BaseMessageModel message) {
        try {
            FirebaseDatabase database = FirebaseDatabase.getInstance("https://console.firebase.google.com/project/your-project-id/");
            database.getReference().child(fbPath)
                .push().setValue(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hàm lắng nghe sự thay đổi dữ liệu theo node path được cung cấp.
     *
     * @param fbPath    node path cho dải dữ liệu cần query
     * @param clazz     lớp data model cần convert dữ liệu query trả về
     * @param onData    handle dữ liệu query trả về
     * @param onError   handle exception
     */
    public final <T> void listenForModels(
        String fbPath,
        Class<T> clazz,
        Function1<? super T, Unit> onData,
        Function1<? super DatabaseError, Unit> onError
    ) {
        try {
            FirebaseDatabase database = FirebaseDatabase.getInstance("https://console.firebase.google.com/project/your-project-id/");
            DatabaseReference myRef = database.getReference().child(fbPath);
            myRef.keepSynced(true);
            // The limited query is not used; the listener is attached to the whole node
            myRef.limitToLast(1);
            ValueEventListener listener = this.database.attachValueListener(myRef, clazz, onData, onError);
            if (listeners != null) {
                listeners.add(new ChatQueryListener(myRef, listener, null));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *  Hàm lắng nghe sự thay đổi của list private chats của user id,
     *  cần implement callback functions {@link ChatChildListener} để nhận dữ liệu trả về.
     *
     * @param uid       user id
     *
     * @param listener  các callbacks listener
     */
    public final void listenPrivateChats(
        long uid,
        ChatChildListener<PrivateChatModel> listener
    ) {
        try {
            FirebaseDatabase database = FirebaseDatabase.getInstance("https://console.firebase.google.com/project/your-project-id/");
            DatabaseReference myRef = database.getReference().child("private");
            myRef.keepSynced(true);
            // Matches chats whose child "id" + uid equals 1. For uid 42 the child is "id42", and a
            // chat the user belongs to stores 1 there.
            Query query = myRef.orderByChild("id" + uid)
                .equalTo(1.0);
            ChildEventListener childListener = this.database.attachChildListener(
                query,
                PrivateChatModel.class, listener
            );
            if (listeners != null) {
                listeners.add(new ChatQueryListener(query, null, childListener));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Detaches every recorded listener, then drops the list. After this call, later listeners are
     * attached but not tracked.
     */
    public final void removeAllListeners() {
        if (listeners != null) {
            for (ChatQueryListener listener : listeners) {
                listener.detach();
            }
        }
        if (listeners != null) {
            listeners.clear();
        }
        listeners = null;
    }


    /**
     * Hàm load list tin nhắn, trả về lớp data ArrayList&lt;MessageModel&gt;
     *
     * @param fbPath            node path cho dải dữ liệu cần query
     * @param lastMessageKey    first key dùng để query load more dữ liệu
     * @param onData            handle dữ liệu query trả về
     * @param onError           handle exception
     *
     */
    public final void getChatMessages(
        String fbPath,
        String lastMessageKey,
        Function1<? super ArrayList<MessageModel>, Unit> onData,
        Function1<? super DatabaseError, Unit> onError
    ) {
        try {
            LogUtils.logD("DCM", "=======>getListPrivateChatMsg=" + fbPath);
            FirebaseDatabase database = FirebaseDatabase.getInstance("https://console.firebase.google.com/project/your-project-id/");
            DatabaseReference myRef = database.getReference().child(fbPath);
            myRef.keepSynced(true);
            // With a key this loads the older page: endAt includes the anchor message itself, so
            // 31 results hold at most 30 earlier ones. A null or empty key loads the newest 150.
            Query query = lastMessageKey != null && lastMessageKey.length() > 0
                ? myRef.orderByKey().endAt(lastMessageKey).limitToLast(31)
                : myRef.orderByKey().limitToLast(150);
            this.database.fetchList(
                query, MessageModel.class,
                onData, onError
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hàm query list private chats của user id, trả về lớp data ArrayList&lt;PrivateChatModel&gt;
     *
     * @param uid       user id
     * @param onData    handle dữ liệu query trả về
     * @param onError   handle exception
     */
    public final void getPrivateChats(
        long uid,
        Function1<? super ArrayList<PrivateChatModel>, Unit> onData,
        Function1<? super DatabaseError, Unit> onError
    ) {
        try {
            FirebaseDatabase database = FirebaseDatabase.getInstance("https://console.firebase.google.com/project/your-project-id/");
            DatabaseReference myRef = database.getReference().child("private");
            myRef.keepSynced(true);
            // Same membership filter as listenPrivateChats, but it reads once instead of
            // listening.
            Query query = myRef.orderByChild("id" + uid)
                .equalTo(1.0);
            this.database.fetchList(
                query, PrivateChatModel.class,
                onData, onError
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole node at fbPath once and converts it to clazz.
     */
    public final <T> void queryModelOnce(
        String fbPath,
        Class<T> clazz,
        Function1<? super T, Unit> onData,
        Function1<? super DatabaseError, Unit> onError
    ) {
        try {
            LogUtils.logD("DCM", "=======>getModelBySingleQuery=" + fbPath);
            FirebaseDatabase database = FirebaseDatabase.getInstance("https://console.firebase.google.com/project/your-project-id/");
            DatabaseReference myRef = database.getReference().child(fbPath);
            myRef.keepSynced(true);
            // The limited query is not used; the whole node is read
            myRef.limitToLast(1);
            this.database.fetchSingle(myRef, clazz, onData, onError);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void overwriteMessage(String fbPath, BaseMessageModel message) {
        try {
            FirebaseDatabase database = FirebaseDatabase.getInstance("https://console.firebase.google.com/project/your-project-id/");
            DatabaseReference query = database.getReference().child(fbPath);
            query.keepSynced(true);

            // Replaces the whole node at fbPath, unlike sendMessage, which adds a new child.
            query.setValue(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void renameChatMessages(long uid, String name) {
        try {
            FirebaseDatabase database = FirebaseDatabase.getInstance("https://console.firebase.google.com/project/your-project-id/");
            DatabaseReference myRef = database.getReference().child("groups/chats");
            myRef.keepSynced(true);
            // equalTo takes a double for numeric matches, so uid is widened. Every group message
            // posted by that uid is renamed.
            Query query = myRef.orderByChild("uid")
                .equalTo((double) uid);
            // No error handler is passed, so a failed query is not reported.
            this.database.updateEachChild(
                query, MessageModel.class,
                new MessageNameWriter(myRef, name), null
            );

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void updateUserCount(String fbPath, int count) {
        try {
            FirebaseDatabase database = FirebaseDatabase.getInstance("https://console.firebase.google.com/project/your-project-id/");
            DatabaseReference query = database.getReference().child(fbPath);
            query.keepSynced(true);

            // Runs as a transaction so concurrent writers do not overwrite each other's count.
            query.runTransaction(new CountIncrementTransaction(count));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void markMessageSeen(String fbPath, MessageModel message) {
        try {
            // A null or empty key is skipped, so a seen flag is never written without a message
            // key.
            boolean hasKey = message.getKey() != null && message.getKey().length() > 0;
            if (hasKey) {
                FirebaseDatabase database = FirebaseDatabase.getInstance("https://console.firebase.google.com/project/your-project-id/");
                String key = fbPath + "/" + message.getKey();
                LogUtils.logD("DCM", "=====>updateSeenMessage=" + key);
                DatabaseReference query = database.getReference().child(key);
                query.keepSynced(true);
                query.child("seen").setValue(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites whatever is stored at fbPath. Failures are only printed.
     */
    public final void setValueAtPath(String fbPath, Object value) {
        try {
            FirebaseDatabase database = FirebaseDatabase.getInstance("https://console.firebase.google.com/project/your-project-id/");
            DatabaseReference query = database.getReference().child(fbPath);
            query.keepSynced(true);
            query.setValue(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void updateUserField(ChatUserModel model, String path, Object value) {
        if (model != null) {
            String parentKey = model.getParentKey();
            if (parentKey != null) {
                // For parentKey "abc", key "u1" and path "typing" this writes to
                // private/abc/u1/typing. A null model or parentKey writes nothing.
                String key = "private/" + parentKey + "/" + model.getKey() + "/" + path;
                LogUtils.logD("DCM", "======>updateUserAction=" + key);
                setValueAtPath(key, value);
            }
        }
    }

}
