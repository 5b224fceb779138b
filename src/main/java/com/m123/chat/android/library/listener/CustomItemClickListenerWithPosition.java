/*
 * Turns a plain view click into a delete callback: the item position is fixed when the listener is
 * built, and each click calls onDeleteItemClick with it unless the callback is null.
 */
package com.m123.chat.android.library.listener;

import android.view.View;

public class CustomItemClickListenerWithPosition implements View.OnClickListener {

    private int position;
    private CustomItemClickListener callback;

    public CustomItemClickListenerWithPosition(CustomItemClickListener callback, int position) {
        this.position = position;
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        if (callback != null) {
            callback.onDeleteItemClick(v, position);
        }
    }

}
