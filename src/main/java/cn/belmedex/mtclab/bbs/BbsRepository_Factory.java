/*
 * Builds BbsRepository instances for Dagger. The factory holds two providers, and on each get call
 * it pulls a Context and a DataStoreRepository from them and passes both to the constructor.
 */
package cn.belmedex.mtclab.bbs;

import android.content.Context;

import cn.belmedex.mtclab.data.repository.DataStoreRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class BbsRepository_Factory implements Factory<BbsRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<DataStoreRepository> dataStoreProvider;

  private BbsRepository_Factory(Provider<Context> contextProvider,
      Provider<DataStoreRepository> dataStoreProvider) {
    this.contextProvider = contextProvider;
    this.dataStoreProvider = dataStoreProvider;
  }

  @Override
  public BbsRepository get() {
    // The providers are asked again on every call, so whether the two dependencies are shared
    // depends only on how those providers are scoped; this class caches nothing.
    return newInstance(contextProvider.get(), dataStoreProvider.get());
  }

  public static BbsRepository_Factory create(Provider<Context> contextProvider,
      Provider<DataStoreRepository> dataStoreProvider) {
    return new BbsRepository_Factory(contextProvider, dataStoreProvider);
  }

  public static BbsRepository newInstance(Context context, DataStoreRepository dataStore) {
    return new BbsRepository(context, dataStore);
  }
}
