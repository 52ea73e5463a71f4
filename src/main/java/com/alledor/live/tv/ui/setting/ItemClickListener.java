/*
 * Wraps a no-argument function as a view click listener; each click ignores the clicked view and
 * invokes the stored function once.
 */
package com.alledor.live.tv.ui.setting;

import android.view.View;

import kotlin.jvm.functions.Function0;

public final class ItemClickListener implements View.OnClickListener {
    public final Function0 action;

    public ItemClickListener(Function0 action) {
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        this.action.invoke();
    }
}
