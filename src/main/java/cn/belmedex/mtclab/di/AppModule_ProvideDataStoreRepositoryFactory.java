/*
 * Gives Dagger a DataStoreRepository built by AppModule from a Context. get pulls the Context from
 * its provider and routes it through provideDataStoreRepository, which also checks the result.
 */
package cn.belmedex.mtclab.di;

import android.content.Context;

import cn.belmedex.mtclab.data.repository.DataStoreRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppModule_ProvideDataStoreRepositoryFactory implements Factory<DataStoreRepository> {
  private final Provider<Context> contextProvider;

  private AppModule_ProvideDataStoreRepositoryFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public DataStoreRepository get() {
    return provideDataStoreRepository(contextProvider.get());
  }

  public static AppModule_ProvideDataStoreRepositoryFactory create(
      Provider<Context> contextProvider) {
    return new AppModule_ProvideDataStoreRepositoryFactory(contextProvider);
  }

  public static DataStoreRepository provideDataStoreRepository(Context context) {
    // This throws at once if the module returns null, so dependants such as the auth interceptor
    // never receive a null store.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideDataStoreRepository(context));
  }
}
