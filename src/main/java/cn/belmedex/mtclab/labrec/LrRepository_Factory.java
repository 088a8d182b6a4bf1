/*
 * Builds LrRepository for Dagger from an Android Context and a DataStoreRepository. Create stores
 * both providers, and each get call fetches one value from each and hands them to newInstance in
 * that order.
 */
package cn.belmedex.mtclab.labrec;

import android.content.Context;

import cn.belmedex.mtclab.data.repository.DataStoreRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class LrRepository_Factory implements Factory<LrRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<DataStoreRepository> dataStoreProvider;

  private LrRepository_Factory(Provider<Context> contextProvider,
      Provider<DataStoreRepository> dataStoreProvider) {
    this.contextProvider = contextProvider;
    this.dataStoreProvider = dataStoreProvider;
  }

  @Override
  public LrRepository get() {
    // The context is fetched before the data store, and both are fetched on every call, so any
    // sharing follows the two providers' scopes.
    return newInstance(contextProvider.get(), dataStoreProvider.get());
  }

  public static LrRepository_Factory create(Provider<Context> contextProvider,
      Provider<DataStoreRepository> dataStoreProvider) {
    return new LrRepository_Factory(contextProvider, dataStoreProvider);
  }

  // Constructs the repository directly from values already at hand, bypassing the providers; get
  // routes through here as well.
  public static LrRepository newInstance(Context context, DataStoreRepository dataStore) {
    return new LrRepository(context, dataStore);
  }
}
