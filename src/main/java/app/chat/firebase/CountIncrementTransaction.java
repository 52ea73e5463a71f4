/*
 * Transaction handler that reads the node as a ChatUserModel and either raises its counter by one
 * or resets it to zero, depending only on the sign of the count given at construction.
 */
package app.chat.firebase;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.ypylibs.data.model.ChatUserModel;

public final class CountIncrementTransaction implements Transaction.Handler {

    /**
     * Only its sign matters: 5 adds one, not five, while 0 or -3 resets the counter to zero.
     */
    public final int count;

    public CountIncrementTransaction(int count) {
        this.count = count;
    }

    @Override
    public Transaction.Result doTransaction(MutableData mutableData) {
        ChatUserModel model = mutableData.getValue(ChatUserModel.class);
        // A node that reads as null is left untouched, yet the transaction still succeeds, so
        // nothing is created.
        if (model != null) {
            // A positive count increments the stored counter, anything else resets it
            model.setCount(count > 0 ? model.getCount() + 1 : 0);
            mutableData.setValue(model);
        }
        return Transaction.success(mutableData);
    }

    @Override
    public void onComplete(DatabaseError error, boolean committed, DataSnapshot snapshot) {
    }
}
