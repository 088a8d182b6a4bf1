/*
 * Creates BbsViewModel instances for Dagger from a DataStoreRepository provider and a
 * ChatRepository provider. create wraps the two providers in a factory, get draws one value from
 * each, and newInstance passes them, in that order, to the BbsViewModel constructor.
 */
package cn.belmedex.mtclab.ui.viewmodel;

import cn.belmedex.mtclab.chat.ChatRepository;
import cn.belmedex.mtclab.data.repository.DataStoreRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class BbsViewModel_Factory implements Factory<BbsViewModel> {
  private final Provider<DataStoreRepository> dataStoreRepositoryProvider;

  private final Provider<ChatRepository> chatRepositoryProvider;

  private BbsViewModel_Factory(Provider<DataStoreRepository> dataStoreRepositoryProvider,
      Provider<ChatRepository> chatRepositoryProvider) {
    this.dataStoreRepositoryProvider = dataStoreRepositoryProvider;
    this.chatRepositoryProvider = chatRepositoryProvider;
  }

  @Override
  public BbsViewModel get() {
    // Argument order must match the constructor: data-store repository first, chat repository
    // second.
    return newInstance(dataStoreRepositoryProvider.get(), chatRepositoryProvider.get());
  }

  public static BbsViewModel_Factory create(
      Provider<DataStoreRepository> dataStoreRepositoryProvider,
      Provider<ChatRepository> chatRepositoryProvider) {
    return new BbsViewModel_Factory(dataStoreRepositoryProvider, chatRepositoryProvider);
  }

  /**
   * Usable directly when both repositories are already at hand.
   */
  public static BbsViewModel newInstance(DataStoreRepository dataStoreRepository,
      ChatRepository chatRepository) {
    return new BbsViewModel(dataStoreRepository, chatRepository);
  }
}
