package com.m123.chat.android.library.listener;

import android.view.View;

/**
 * Callback for a tap on a list item, given the tapped view and its position.
 */
public interface ItemClickListener {
    void onClick(View view, int position);
}
