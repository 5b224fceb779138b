package com.m123.chat.android.library.listener;

import android.view.View;

/**
 * Receives item taps, long presses and delete taps, each with the view and the item position.
 */
public interface CustomItemClickListener {
    void onClick(View view, int position);
    boolean onItemLongClick(View view, int position);
    void onDeleteItemClick(View view, int position);
}
