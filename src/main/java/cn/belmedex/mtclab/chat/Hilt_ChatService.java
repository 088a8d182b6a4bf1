package cn.belmedex.mtclab.chat;

import android.app.Service;

import dagger.hilt.android.internal.managers.ServiceComponentManager;

/** HAND-WRITTEN stand-in for the base class hilt-compiler would generate. */
public abstract class Hilt_ChatService extends Service {
  @Override
  public void onCreate() {
    ((ChatService_GeneratedInjector) new ServiceComponentManager(this).generatedComponent())
        .injectChatService((ChatService) this);
    super.onCreate();
  }
}
