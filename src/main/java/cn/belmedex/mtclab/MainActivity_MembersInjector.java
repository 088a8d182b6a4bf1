/*
 * Fills MainActivity's dataStoreRepository and chatRepository fields from the two providers passed
 * to create; injectMembers reads each provider once per call and stores the result through the
 * static inject methods.
 */
package cn.belmedex.mtclab;

import cn.belmedex.mtclab.chat.ChatRepository;
import cn.belmedex.mtclab.data.repository.DataStoreRepository;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<DataStoreRepository> dataStoreRepositoryProvider;

  private final Provider<ChatRepository> chatRepositoryProvider;

  private MainActivity_MembersInjector(
      Provider<DataStoreRepository> dataStoreRepositoryProvider,
      Provider<ChatRepository> chatRepositoryProvider) {
    this.dataStoreRepositoryProvider = dataStoreRepositoryProvider;
    this.chatRepositoryProvider = chatRepositoryProvider;
  }

  /**
   * Sets dataStoreRepository first, then chatRepository; if the second provider throws, the first
   * field is already set while the second stays unset.
   */
  @Override
  public void injectMembers(MainActivity instance) {
    injectDataStoreRepository(instance, dataStoreRepositoryProvider.get());
    injectChatRepository(instance, chatRepositoryProvider.get());
  }

  public static MembersInjector<MainActivity> create(
      Provider<DataStoreRepository> dataStoreRepositoryProvider,
      Provider<ChatRepository> chatRepositoryProvider) {
    return new MainActivity_MembersInjector(dataStoreRepositoryProvider, chatRepositoryProvider);
  }

  /**
   * Plain field assignment with no null check, so the MainActivity field must be visible from this
   * package-level class.
   */
  public static void injectDataStoreRepository(MainActivity instance,
      DataStoreRepository dataStoreRepository) {
    instance.dataStoreRepository = dataStoreRepository;
  }

  public static void injectChatRepository(MainActivity instance, ChatRepository chatRepository) {
    instance.chatRepository = chatRepository;
  }
}
