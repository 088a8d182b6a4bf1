/*
 * Creates ChatRepository objects for Dagger by combining a Context and a DataStoreRepository. Each
 * one is read from its provider at the moment get is called.
 */
package cn.belmedex.mtclab.chat;

import android.content.Context;

import cn.belmedex.mtclab.data.repository.DataStoreRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ChatRepository_Factory implements Factory<ChatRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<DataStoreRepository> dataStoreProvider;

  private ChatRepository_Factory(Provider<Context> contextProvider,
      Provider<DataStoreRepository> dataStoreProvider) {
    this.contextProvider = contextProvider;
    this.dataStoreProvider = dataStoreProvider;
  }

  @Override
  public ChatRepository get() {
    return newInstance(contextProvider.get(), dataStoreProvider.get());
  }

  public static ChatRepository_Factory create(Provider<Context> contextProvider,
      Provider<DataStoreRepository> dataStoreProvider) {
    return new ChatRepository_Factory(contextProvider, dataStoreProvider);
  }

  /**
   * get uses this static entry, and code can also call it directly when both dependencies are
   * already at hand. It adds no null checks of its own.
   */
  public static ChatRepository newInstance(Context context, DataStoreRepository dataStore) {
    return new ChatRepository(context, dataStore);
  }
}
