/*
 * Forwards lifecycle events to the wrapped receiver. callMethods ignores the any-event pass and
 * reacts only to ON_CREATE, where it calls the receiver's onCreate.
 */
package com.m123.chat.android.library.fragment;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class ContactFragment_AddAdapterListener_LifecycleAdapter implements GeneratedAdapter {
    final ContactFragment.AddAdapterListener mReceiver;

    ContactFragment_AddAdapterListener_LifecycleAdapter(ContactFragment.AddAdapterListener mReceiver) {
        this.mReceiver = mReceiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny,
                            MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_CREATE) {
            // Without a logger the call always runs. With one, it runs only if the logger approves
            // onCreate for this dispatch, so it is not called twice for one event.
            if (!hasLogger || logger.approveCall("onCreate", 1)) {
                mReceiver.onCreate();
            }
            return;
        }
    }
}
