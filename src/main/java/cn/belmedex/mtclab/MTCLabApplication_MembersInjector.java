/*
 * Injects the application's ChatRepository and DataStoreRepository fields: create wraps the two
 * providers, and injectMembers takes one instance from each and assigns it through the static
 * inject methods.
 */
package cn.belmedex.mtclab;

import cn.belmedex.mtclab.chat.ChatRepository;
import cn.belmedex.mtclab.data.repository.DataStoreRepository;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class MTCLabApplication_MembersInjector implements MembersInjector<MTCLabApplication> {
  private final Provider<ChatRepository> chatRepositoryProvider;

  private final Provider<DataStoreRepository> dataStoreProvider;

  private MTCLabApplication_MembersInjector(Provider<ChatRepository> chatRepositoryProvider,
      Provider<DataStoreRepository> dataStoreProvider) {
    this.chatRepositoryProvider = chatRepositoryProvider;
    this.dataStoreProvider = dataStoreProvider;
  }

  /**
   * Assigns chatRepository before dataStore, and each call asks its provider again, so whether the
   * same object comes back depends on that provider's scope.
   */
  @Override
  public void injectMembers(MTCLabApplication instance) {
    injectChatRepository(instance, chatRepositoryProvider.get());
    injectDataStore(instance, dataStoreProvider.get());
  }

  public static MembersInjector<MTCLabApplication> create(
      Provider<ChatRepository> chatRepositoryProvider,
      Provider<DataStoreRepository> dataStoreProvider) {
    return new MTCLabApplication_MembersInjector(chatRepositoryProvider, dataStoreProvider);
  }

  /**
   * Writes the field directly, so the field on MTCLabApplication must not be private.
   */
  public static void injectChatRepository(MTCLabApplication instance,
      ChatRepository chatRepository) {
    instance.chatRepository = chatRepository;
  }

  public static void injectDataStore(MTCLabApplication instance, DataStoreRepository dataStore) {
    instance.dataStore = dataStore;
  }
}
