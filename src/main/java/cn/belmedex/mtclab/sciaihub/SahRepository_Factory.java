/*
 * Builds SahRepository for Dagger from a DataStoreRepository. Create stores the provider, and each
 * get call fetches a data store from it and hands it to newInstance.
 */
package cn.belmedex.mtclab.sciaihub;

import cn.belmedex.mtclab.data.repository.DataStoreRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class SahRepository_Factory implements Factory<SahRepository> {
  private final Provider<DataStoreRepository> dataStoreProvider;

  private SahRepository_Factory(Provider<DataStoreRepository> dataStoreProvider) {
    this.dataStoreProvider = dataStoreProvider;
  }

  @Override
  public SahRepository get() {
    // The data store is fetched on every call, so whether repositories share one depends on that
    // provider's scope.
    return newInstance(dataStoreProvider.get());
  }

  public static SahRepository_Factory create(Provider<DataStoreRepository> dataStoreProvider) {
    return new SahRepository_Factory(dataStoreProvider);
  }

  // Constructs the repository directly from a data store already at hand, bypassing the provider;
  // get routes through here as well.
  public static SahRepository newInstance(DataStoreRepository dataStore) {
    return new SahRepository(dataStore);
  }
}
