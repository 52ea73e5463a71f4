/*
 * A predicate that matches chats whose key equals the key of one target chat.
 * handlePrivateChatUpdate passes it to removeAll to drop every entry of a removed chat.
 */
package com.alledor.live.tv.ui.chathome;

import com.ypylibs.data.model.PrivateChatModel;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class KeyFilter extends Lambda implements Function1 {

    public final PrivateChatModel targetChat;

    public KeyFilter(PrivateChatModel targetChat) {
        super(1);
        this.targetChat = targetChat;
    }

    @Override
    public Object invoke(Object chat) {
        return this.matchesKey((PrivateChatModel) chat);
    }

    public final boolean matchesKey(PrivateChatModel model) {
        Intrinsics.checkNotNullParameter(model, "model");
        String key = model.getKey();
        // A chat with a null key never matches, even when the target's key is also null.
        return key != null ? key.equals(targetChat.getKey()) : false;
    }

}
