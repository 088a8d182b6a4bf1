/*
 * Creates PhoneAuthRepository objects for Dagger from an ApiService and a DataStoreRepository,
 * fetched from the two providers on every get call.
 */
package cn.belmedex.mtclab.data.repository;

import cn.belmedex.mtclab.data.api.ApiService;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PhoneAuthRepository_Factory implements Factory<PhoneAuthRepository> {
  private final Provider<ApiService> apiProvider;

  private final Provider<DataStoreRepository> dataStoreProvider;

  private PhoneAuthRepository_Factory(Provider<ApiService> apiProvider,
      Provider<DataStoreRepository> dataStoreProvider) {
    this.apiProvider = apiProvider;
    this.dataStoreProvider = dataStoreProvider;
  }

  @Override
  public PhoneAuthRepository get() {
    // Each call makes a new repository; any sharing of the API service or data store comes only
    // from how the providers are scoped.
    return newInstance(apiProvider.get(), dataStoreProvider.get());
  }

  public static PhoneAuthRepository_Factory create(Provider<ApiService> apiProvider,
      Provider<DataStoreRepository> dataStoreProvider) {
    return new PhoneAuthRepository_Factory(apiProvider, dataStoreProvider);
  }

  public static PhoneAuthRepository newInstance(ApiService api, DataStoreRepository dataStore) {
    return new PhoneAuthRepository(api, dataStore);
  }
}
