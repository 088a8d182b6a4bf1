/*
 * Builds TeamViewModel instances for Dagger: create wraps a MainRepository provider, and each get
 * call takes a repository from it and passes it to newInstance, returning a new view model every
 * time.
 */
package cn.belmedex.mtclab.ui.viewmodel;

import cn.belmedex.mtclab.data.repository.MainRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class TeamViewModel_Factory implements Factory<TeamViewModel> {
  private final Provider<MainRepository> mainRepositoryProvider;

  private TeamViewModel_Factory(Provider<MainRepository> mainRepositoryProvider) {
    this.mainRepositoryProvider = mainRepositoryProvider;
  }

  @Override
  public TeamViewModel get() {
    // The provider is queried on every call, so repository sharing depends on the scope of the
    // repository binding.
    return newInstance(mainRepositoryProvider.get());
  }

  public static TeamViewModel_Factory create(Provider<MainRepository> mainRepositoryProvider) {
    return new TeamViewModel_Factory(mainRepositoryProvider);
  }

  public static TeamViewModel newInstance(MainRepository mainRepository) {
    return new TeamViewModel(mainRepository);
  }
}
