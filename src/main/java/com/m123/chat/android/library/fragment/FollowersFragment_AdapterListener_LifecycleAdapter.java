/*
 * Dispatches lifecycle events to AdapterListener without reflection. For ON_CREATE, and not on the
 * any-event pass, it calls the receiver's onCreate, and when a logger is given it does so only
 * after the logger approves the call.
 */
package com.m123.chat.android.library.fragment;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class FollowersFragment_AdapterListener_LifecycleAdapter implements GeneratedAdapter {
    final FollowersFragment.AdapterListener receiver;

    FollowersFragment_AdapterListener_LifecycleAdapter(FollowersFragment.AdapterListener receiver) {
        this.receiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny,
                            MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_CREATE) {
            if (!hasLogger || logger.approveCall("onCreate", 1)) {
                receiver.onCreate();
            }
        }
    }
}
