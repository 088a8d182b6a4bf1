/*
 * Builds NoticeViewModel instances for injection: create() wraps the main repository provider, and
 * each get() fetches a repository and passes it to newInstance(), which calls the constructor
 * directly.
 */
package cn.belmedex.mtclab.ui.viewmodel;

import cn.belmedex.mtclab.data.repository.MainRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class NoticeViewModel_Factory implements Factory<NoticeViewModel> {
  private final Provider<MainRepository> mainRepositoryProvider;

  private NoticeViewModel_Factory(Provider<MainRepository> mainRepositoryProvider) {
    this.mainRepositoryProvider = mainRepositoryProvider;
  }

  @ Override
  public NoticeViewModel get() {
    return newInstance(mainRepositoryProvider.get());
  }

  public static NoticeViewModel_Factory create(Provider<MainRepository> mainRepositoryProvider) {
    return new NoticeViewModel_Factory(mainRepositoryProvider);
  }

  /**
   * Callers that already hold a MainRepository can use this static method and skip the provider
   * entirely.
   */
  public static NoticeViewModel newInstance(MainRepository mainRepository) {
    return new NoticeViewModel(mainRepository);
  }
}
