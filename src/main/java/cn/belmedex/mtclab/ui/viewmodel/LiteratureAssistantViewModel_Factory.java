/*
 * Builds LiteratureAssistantViewModel instances for injection: create() keeps the main repository
 * provider, and each get() pulls a repository from it and passes it to newInstance(), which calls
 * the constructor.
 */
package cn.belmedex.mtclab.ui.viewmodel;

import cn.belmedex.mtclab.data.repository.MainRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class LiteratureAssistantViewModel_Factory implements Factory<LiteratureAssistantViewModel> {
  private final Provider<MainRepository> mainRepositoryProvider;

  private LiteratureAssistantViewModel_Factory(Provider<MainRepository> mainRepositoryProvider) {
    this.mainRepositoryProvider = mainRepositoryProvider;
  }

  @ Override
  public LiteratureAssistantViewModel get() {
    return newInstance(mainRepositoryProvider.get());
  }

  public static LiteratureAssistantViewModel_Factory create(
      Provider<MainRepository> mainRepositoryProvider) {
    return new LiteratureAssistantViewModel_Factory(mainRepositoryProvider);
  }

  public static LiteratureAssistantViewModel newInstance(MainRepository mainRepository) {
    return new LiteratureAssistantViewModel(mainRepository);
  }
}
