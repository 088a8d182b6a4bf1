/*
 * Builds HomeViewModel instances for dependency injection: create() stores the two repository
 * providers, and each get() asks both providers for a value and passes them to newInstance(),
 * which calls the constructor directly.
 */
package cn.belmedex.mtclab.ui.viewmodel;

import cn.belmedex.mtclab.data.repository.DataStoreRepository;
import cn.belmedex.mtclab.data.repository.MainRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class HomeViewModel_Factory implements Factory<HomeViewModel> {
  private final Provider<MainRepository> mainRepositoryProvider;

  private final Provider<DataStoreRepository> dataStoreRepositoryProvider;

  private HomeViewModel_Factory(Provider<MainRepository> mainRepositoryProvider,
      Provider<DataStoreRepository> dataStoreRepositoryProvider) {
    this.mainRepositoryProvider = mainRepositoryProvider;
    this.dataStoreRepositoryProvider = dataStoreRepositoryProvider;
  }

  @ Override
  public HomeViewModel get() {
    return newInstance(mainRepositoryProvider.get(), dataStoreRepositoryProvider.get());
  }

  public static HomeViewModel_Factory create(Provider<MainRepository> mainRepositoryProvider,
      Provider<DataStoreRepository> dataStoreRepositoryProvider) {
    return new HomeViewModel_Factory(mainRepositoryProvider, dataStoreRepositoryProvider);
  }

  /**
   * Static, so callers that already hold both repositories can build the view model without any
   * providers.
   */
  public static HomeViewModel newInstance(MainRepository mainRepository,
      DataStoreRepository dataStoreRepository) {
    return new HomeViewModel(mainRepository, dataStoreRepository);
  }
}
