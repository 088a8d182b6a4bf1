/*
 * Produces AuthRepository objects from an ApiService and a DataStoreRepository. Both are taken
 * from providers on each get call and passed to the constructor in that order.
 */
package cn.belmedex.mtclab.data.repository;

import cn.belmedex.mtclab.data.api.ApiService;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AuthRepository_Factory implements Factory<AuthRepository> {
  private final Provider<ApiService> apiServiceProvider;

  private final Provider<DataStoreRepository> dataStoreRepositoryProvider;

  private AuthRepository_Factory(Provider<ApiService> apiServiceProvider,
      Provider<DataStoreRepository> dataStoreRepositoryProvider) {
    this.apiServiceProvider = apiServiceProvider;
    this.dataStoreRepositoryProvider = dataStoreRepositoryProvider;
  }

  @Override
  public AuthRepository get() {
    // Java evaluates arguments left to right, so the ApiService is resolved before the
    // DataStoreRepository.
    return newInstance(apiServiceProvider.get(), dataStoreRepositoryProvider.get());
  }

  public static AuthRepository_Factory create(Provider<ApiService> apiServiceProvider,
      Provider<DataStoreRepository> dataStoreRepositoryProvider) {
    return new AuthRepository_Factory(apiServiceProvider, dataStoreRepositoryProvider);
  }

  public static AuthRepository newInstance(ApiService apiService,
      DataStoreRepository dataStoreRepository) {
    return new AuthRepository(apiService, dataStoreRepository);
  }
}
