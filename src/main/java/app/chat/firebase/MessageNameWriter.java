/*
 * Takes a list of messages and sets the name child of each keyed message beneath a fixed parent
 * reference to a fixed name, with one write per message.
 */
package app.chat.firebase;

import com.google.firebase.database.DatabaseReference;
import com.ypylibs.data.model.MessageModel;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class MessageNameWriter implements Function1<ArrayList<MessageModel>, Unit> {

    public final DatabaseReference reference;
    public final String name;

    public MessageNameWriter(
        DatabaseReference reference,
        String name
    ) {
        this.reference = reference;
        this.name = name;
    }

    public final void renameMessages(ArrayList<MessageModel> messages) {
        // Null or empty lists write nothing, and messages whose key is null are skipped.
        if (messages != null && messages.size() > 0) {
            for (MessageModel model : messages) {
                String key = model.getKey();
                if (key != null) {
                    reference.child(key).child("name").setValue(this.name);
                }
            }
        }
    }

    @Override
    public Unit invoke(ArrayList<MessageModel> messages) {
        renameMessages(messages);
        // Returning Unit lets this object serve wherever a Kotlin function callback is expected.
        return Unit.INSTANCE;
    }
}
