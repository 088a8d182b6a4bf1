package cn.belmedex.mtclab.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import dagger.hilt.android.internal.managers.BroadcastReceiverComponentManager;

/**
 * HAND-WRITTEN stand-in for the base class hilt-compiler would generate. The subclass must call
 * super.onReceive(context, intent) first: a receiver has no earlier hook with a Context.
 */
public abstract class Hilt_ChatActionReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    ((ChatActionReceiver_GeneratedInjector) BroadcastReceiverComponentManager.generatedComponent(context))
        .injectChatActionReceiver((ChatActionReceiver) this);
  }
}
