/*
 * Exercises ChatRealtimeRepository over FbRealtimeDatabase under Robolectric. It covers live
 * listeners on a message path, one-shot paged reads, private-chat membership, counter and field
 * writes, and listener removal. Each test queues its writes and reads, then idles the main looper
 * before asserting. Recorder turns listener callbacks into "kind:key" strings. into() adapts a
 * List to a Kotlin callback, and send() pushes numbered messages. Each test works under its own
 * paths (t1, c501, c601, t4) or clears nothing it shares.
 */
package app.chat.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import com.google.firebase.database.DatabaseError;
import com.ypylibs.data.model.ChatUserModel;
import com.ypylibs.data.model.MessageModel;
import com.ypylibs.data.model.PrivateChatModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatRealtimeRepositoryTest {

    /**
     * A field initializer, so JUnit builds a new repository for every test method.
     */
    private final ChatRealtimeRepository repo = new ChatRealtimeRepository(new FbRealtimeDatabase());

    /** Records what a listener or read hands on, as "added:<msg>" etc. */
    private static final class Recorder<T> implements ChatChildListener<T> {
        final List<String> events = new ArrayList<>();
        /**
         * models is filled in step with events, so index i of both lists is the same callback.
         * onError adds only to events, so the two lists line up only while no error arrives.
         */
        final List<T> models = new ArrayList<>();

        public void onChildAdded(T model) { record("added", model); }
        public void onChildChanged(T model) { record("changed", model); }
        public void onChildRemoved(T model) { record("removed", model); }
        public void onError(DatabaseError error) { events.add("error"); }

        private void record(String kind, T model) {
            models.add(model);
            // Any model that is not a MessageModel is cast to PrivateChatModel, so Recorder suits
            // only those two types.
            events.add(kind + ":" + (model instanceof MessageModel ? ((MessageModel) model).getMsg() : ((PrivateChatModel) model).getKey()));
        }
    }

    /**
     * Lets Java pass success and error callbacks as Kotlin Function1. Every value, null included,
     * is appended.
     */
    private static <T> Function1<T, Unit> into(List<T> out) {
        return value -> { out.add(value); return Unit.INSTANCE; };
    }

    private void send(String path, int n, long uid) {
        // Message i gets text "m"+i and time 1000+i, so texts and times grow in send order; the
        // name is "u" plus the uid.
        for (int i = 0; i < n; i++) repo.sendMessage(path, new MessageModel(uid, "u" + uid, "m" + i, 1000L + i, 0));
    }

    @Test
    public void messagesArriveInOrderCappedAndPaged() {
        Recorder<MessageModel> live = new Recorder<>();
        repo.listenChatMessages("t1/chat", live);
        send("t1/chat", 101, 7);
        idleMainLooper();
        // m0..m99 fill events 0..99, event 100 is removed:m0 and event 101 is added:m100, so the
        // live window holds at most 100 messages.
        assertEquals(102, live.events.size());
        assertEquals("added:m0", live.events.get(0));
        assertEquals("removed:m0", live.events.get(100));  // the 101st message pushes the oldest out
        assertEquals("added:m100", live.events.get(101));
        assertEquals("u7", live.models.get(101).getName());

        // Now 200 messages exist: m0..m100, then m0..m98 again.
        send("t1/chat", 99, 7);
        List<ArrayList<MessageModel>> pages = new ArrayList<>();
        // A null anchor asks for the newest page: 150 of the 200, oldest first, so the last one is
        // the second batch's m98.
        repo.getChatMessages("t1/chat", null, into(pages), into(new ArrayList<>()));
        idleMainLooper();
        ArrayList<MessageModel> newest = pages.get(0);
        assertEquals(150, newest.size());
        assertEquals("m98", newest.get(149).getMsg());
        // newest.get(0) is the 51st message sent (first batch m50); paging from its key reaches
        // further back.
        String anchor = newest.get(0).getKey();
        // Both paged reads are queued before idling, and the asserts rely on their answers
        // arriving in the order asked.
        repo.getChatMessages("t1/chat", anchor, into(pages), into(new ArrayList<>()));
        repo.getChatMessages("t1/chat", live.models.get(5).getKey(), into(pages), into(new ArrayList<>()));
        idleMainLooper();
        // From an anchor, the page holds 30 older messages (m20..m49) and then the anchor itself
        // as the last item, 31 in all.
        assertEquals(31, pages.get(1).size());
        assertEquals(anchor, pages.get(1).get(30).getKey());
        assertEquals(6, pages.get(2).size());  // m0..m5: fewer than 30 older ones left
    }

    @Test
    public void privateChatsFoundByMembership() {
        // id501 and id502 set to 1 mark the members; user1 and user2 hold the participants.
        Map<String, Object> chat = new TreeMap<>();
        chat.put("id501", 1);
        chat.put("id502", 1);
        chat.put("user1", new ChatUserModel(501, "a", null, 0));
        chat.put("user2", new ChatUserModel(502, "b", null, 0));
        repo.setValueAtPath("private/c501", chat);
        Recorder<PrivateChatModel> live = new Recorder<>();
        // Listening as 502 reports c501 as added, with each user's key naming its slot and its
        // parentKey naming the chat.
        repo.listenPrivateChats(502, live);
        idleMainLooper();
        assertEquals(List.of("added:c501"), live.events);
        PrivateChatModel found = live.models.get(0);
        assertEquals("user2", found.getUser2().getKey());
        assertEquals("c501", found.getUser2().getParentKey());

        repo.setValueAtPath("private/c503/id503", 1);  // someone else's chat
        // Renaming user1 while 502 is still a member should fire changed:c501.
        repo.setValueAtPath("private/c501/user1/name", "aa");
        repo.setValueAtPath("private/c501/id502", 0);  // 502 leaves
        List<ArrayList<PrivateChatModel>> lists = new ArrayList<>();
        repo.getPrivateChats(502, into(lists), into(new ArrayList<>()));
        repo.getPrivateChats(501, into(lists), into(new ArrayList<>()));
        idleMainLooper();
        // c501 gives three events: added, changed for the rename, and removed once its id502 flag
        // drops to 0. c503 never reaches 502's listener.
        assertEquals(List.of("added:c501", "changed:c501", "removed:c501"), live.events);
        // 502's list is empty after leaving, while 501, still flagged, sees the new name.
        assertEquals(0, lists.get(0).size());
        assertEquals("aa", lists.get(1).get(0).getUser1().getName());
    }

    @Test
    public void countRenameSeenAndUserFields() {
        repo.setValueAtPath("private/c601/user1", new ChatUserModel(601, "old", null, 0));
        repo.updateUserCount("private/c601/user1", 5);
        repo.updateUserCount("private/c601/user1", 1);
        List<ChatUserModel> users = new ArrayList<>();
        // The reads sit between the writes and are all answered after one idle, so each read sees
        // only the writes issued before it.
        repo.queryModelOnce("private/c601/user1", ChatUserModel.class, into(users), into(new ArrayList<>()));
        repo.updateUserCount("private/c601/user1", 0);
        repo.queryModelOnce("private/c601/user1", ChatUserModel.class, into(users), into(new ArrayList<>()));
        idleMainLooper();
        assertEquals(2, users.get(0).getCount());
        assertEquals(0, users.get(1).getCount());

        ChatUserModel user = users.get(0);
        // A user read by path carries the chat's key as parentKey, which later field writes use to
        // find it.
        assertEquals("c601", user.getParentKey());
        // The later read of private/c601/user1 expects action 3, so this write lands on the path
        // the user was read from.
        repo.updateUserField(user, "action", 3);
        repo.markMessageSeen("private/c601", new MessageModel());  // no key: nothing written
        repo.queryModelOnce("private/c601/user1", ChatUserModel.class, into(users), into(new ArrayList<>()));
        List<Map> chat = new ArrayList<>();
        // Reading the whole chat node as a Map checks that markMessageSeen created nothing beside
        // user1.
        repo.queryModelOnce("private/c601", Map.class, into(chat), into(new ArrayList<>()));

        // Two group messages come from 601 and one from 602, then 601 is renamed to "new".
        send("groups/chats", 2, 601);
        send("groups/chats", 1, 602);
        repo.renameChatMessages(601, "new");
        idleMainLooper();  // the rename writes once its read arrives
        assertEquals(3, users.get(2).getAction());
        assertEquals(List.of("user1"), new ArrayList<>(chat.get(0).keySet()));
        List<ArrayList<MessageModel>> group = new ArrayList<>();
        repo.getChatMessages("groups/chats", "", into(group), into(new ArrayList<>()));
        idleMainLooper();
        // Each renamed 601 message adds 1 and each unrenamed one adds 100, so 2 means both were
        // renamed; 602's message keeps u602.
        int renamed = 0;
        for (MessageModel m : group.get(0)) {
            if (m.getUid() == 601) renamed += "new".equals(m.getName()) ? 1 : 100;
            if (m.getUid() == 602) assertEquals("u602", m.getName());
        }
        assertEquals(2, renamed);
    }

    @Test
    public void removedListenersStopFiring() {
        Recorder<MessageModel> messages = new Recorder<>();
        List<ChatUserModel> user = new ArrayList<>();
        repo.listenChatMessages("t4/chat", messages);
        // A listener on a path with no value reports once, with null.
        repo.listenForModels("t4/user", ChatUserModel.class, into(user), into(new ArrayList<>()));
        idleMainLooper();
        assertEquals(1, user.size());
        assertNull(user.get(0));
        // After removal, neither the new message nor the new user value reaches the callbacks:
        // events stays empty and user keeps its single null.
        repo.removeAllListeners();
        send("t4/chat", 1, 1);
        repo.setValueAtPath("t4/user", new ChatUserModel(1, "x", null, 0));
        idleMainLooper();
        assertEquals(0, messages.events.size());
        assertEquals(1, user.size());
    }
}
