package com.m123.chat.android.library.listener;

import android.view.View;

/**
 * Callback for a delete tap on an item, given the view and its position; CustomItemOnClickListener
 * forwards clicks to it.
 */
public interface OnCustomItemClickListener {
    void OnDeleteItemClick(View view, int position);
}
