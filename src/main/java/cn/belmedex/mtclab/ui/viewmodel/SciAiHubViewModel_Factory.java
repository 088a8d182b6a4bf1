/*
 * Builds SciAiHubViewModel instances for Dagger: create wraps a DataStoreRepository provider once,
 * and each get call pulls a repository from that provider and hands it to newInstance, so every
 * call returns a new view model.
 */
package cn.belmedex.mtclab.ui.viewmodel;

import cn.belmedex.mtclab.data.repository.DataStoreRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SciAiHubViewModel_Factory implements Factory<SciAiHubViewModel> {
  private final Provider<DataStoreRepository> dataStoreRepositoryProvider;

  private SciAiHubViewModel_Factory(Provider<DataStoreRepository> dataStoreRepositoryProvider) {
    this.dataStoreRepositoryProvider = dataStoreRepositoryProvider;
  }

  @Override
  public SciAiHubViewModel get() {
    // The provider is queried on every call, so whether view models share one repository depends
    // on how the repository binding is scoped.
    return newInstance(dataStoreRepositoryProvider.get());
  }

  public static SciAiHubViewModel_Factory create(
      Provider<DataStoreRepository> dataStoreRepositoryProvider) {
    return new SciAiHubViewModel_Factory(dataStoreRepositoryProvider);
  }

  public static SciAiHubViewModel newInstance(DataStoreRepository dataStoreRepository) {
    return new SciAiHubViewModel(dataStoreRepository);
  }
}
