/*
 * Builds WxRepository from an Android Context and a DataStoreRepository: create stores one
 * provider for each, and each get() resolves both and passes them to newInstance, which calls the
 * two-argument constructor.
 */
package cn.belmedex.mtclab.wenxian;

import android.content.Context;

import cn.belmedex.mtclab.data.repository.DataStoreRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class WxRepository_Factory implements Factory<WxRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<DataStoreRepository> dataStoreProvider;

  private WxRepository_Factory(Provider<Context> contextProvider,
      Provider<DataStoreRepository> dataStoreProvider) {
    this.contextProvider = contextProvider;
    this.dataStoreProvider = dataStoreProvider;
  }

  @Override
  public WxRepository get() {
    // Both providers are resolved on every call, in argument order: context first, then the data
    // store.
    return newInstance(contextProvider.get(), dataStoreProvider.get());
  }

  public static WxRepository_Factory create(Provider<Context> contextProvider,
      Provider<DataStoreRepository> dataStoreProvider) {
    return new WxRepository_Factory(contextProvider, dataStoreProvider);
  }

  public static WxRepository newInstance(Context context,
      DataStoreRepository dataStore) {
    return new WxRepository(context, dataStore);
  }
}
