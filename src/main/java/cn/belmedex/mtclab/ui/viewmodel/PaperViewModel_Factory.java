/*
 * Builds PaperViewModel instances for injection: create() wraps the main repository provider, and
 * each get() fetches a repository and passes it to newInstance(), which calls the constructor
 * directly.
 */
package cn.belmedex.mtclab.ui.viewmodel;

import cn.belmedex.mtclab.data.repository.MainRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PaperViewModel_Factory implements Factory<PaperViewModel> {
  private final Provider<MainRepository> mainRepositoryProvider;

  private PaperViewModel_Factory(Provider<MainRepository> mainRepositoryProvider) {
    this.mainRepositoryProvider = mainRepositoryProvider;
  }

  @ Override
  public PaperViewModel get() {
    return newInstance(mainRepositoryProvider.get());
  }

  public static PaperViewModel_Factory create(Provider<MainRepository> mainRepositoryProvider) {
    return new PaperViewModel_Factory(mainRepositoryProvider);
  }

  /**
   * Callers that already hold a MainRepository can use this static method and skip the provider.
   */
  public static PaperViewModel newInstance(MainRepository mainRepository) {
    return new PaperViewModel(mainRepository);
  }
}
