/*
 * Creates ExperimentViewModel instances for Dagger from a MainRepository provider; get reads the
 * provider each time and passes the value to newInstance, which calls the constructor.
 */
package cn.belmedex.mtclab.ui.viewmodel;

import cn.belmedex.mtclab.data.repository.MainRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ExperimentViewModel_Factory implements Factory<ExperimentViewModel> {
  private final Provider<MainRepository> mainRepositoryProvider;

  private ExperimentViewModel_Factory(Provider<MainRepository> mainRepositoryProvider) {
    this.mainRepositoryProvider = mainRepositoryProvider;
  }

  @Override
  public ExperimentViewModel get() {
    // Reading the provider here rather than storing the repository lets each view model get the
    // current binding.
    return newInstance(mainRepositoryProvider.get());
  }

  public static ExperimentViewModel_Factory create(Provider<MainRepository> mainRepositoryProvider) {
    return new ExperimentViewModel_Factory(mainRepositoryProvider);
  }

  public static ExperimentViewModel newInstance(MainRepository mainRepository) {
    return new ExperimentViewModel(mainRepository);
  }
}
