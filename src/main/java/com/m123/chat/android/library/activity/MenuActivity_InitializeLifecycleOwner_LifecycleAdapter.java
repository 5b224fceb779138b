/*
 * Routes lifecycle events to the wrapped receiver, calling its onCreate only for a specific
 * ON_CREATE dispatch and ignoring the onAny pass and all other events.
 */
package com.m123.chat.android.library.activity;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class MenuActivity_InitializeLifecycleOwner_LifecycleAdapter implements GeneratedAdapter {
  final MenuActivity.InitializeLifecycleOwner mReceiver;

  MenuActivity_InitializeLifecycleOwner_LifecycleAdapter(MenuActivity.InitializeLifecycleOwner receiver) {
    this.mReceiver = receiver;
  }

  @Override
  public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny,
      MethodCallsLogger logger) {
    boolean hasLogger = logger != null;
    if (onAny) {
      return;
    }
    if (event == Lifecycle.Event.ON_CREATE) {
      // Without a logger the call goes straight through; otherwise the logger must approve
      // "onCreate" first, which stops a second call for the same event.
      if (!hasLogger || logger.approveCall("onCreate", 1)) {
        mReceiver.onCreate();
      }
    }
  }
}
