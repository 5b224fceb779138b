/*
 * Binds an item position to a view click listener and forwards each click to OnDeleteItemClick,
 * doing nothing with a null callback; the position is fixed at construction, so a reused view
 * needs a new listener.
 */
package com.m123.chat.android.library.listener;

import android.view.View;

public class CustomItemOnClickListener implements View.OnClickListener {

    private int position;
    private OnCustomItemClickListener callback;

    public CustomItemOnClickListener(OnCustomItemClickListener callback, int position) {
        this.position = position;
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        if (callback != null) {
            callback.OnDeleteItemClick(v, position);
        }
    }
}
