/*
 * Exposes AppModule's auth interceptor to Dagger. get reads a DataStoreRepository from its
 * provider and passes it to the module's provideAuthInterceptor, which is reached through the
 * module's INSTANCE object.
 */
package cn.belmedex.mtclab.di;

import cn.belmedex.mtclab.data.repository.DataStoreRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import okhttp3.Interceptor;

public final class AppModule_ProvideAuthInterceptorFactory implements Factory<Interceptor> {
  private final Provider<DataStoreRepository> dataStoreRepositoryProvider;

  private AppModule_ProvideAuthInterceptorFactory(
      Provider<DataStoreRepository> dataStoreRepositoryProvider) {
    this.dataStoreRepositoryProvider = dataStoreRepositoryProvider;
  }

  @Override
  public Interceptor get() {
    return provideAuthInterceptor(dataStoreRepositoryProvider.get());
  }

  public static AppModule_ProvideAuthInterceptorFactory create(
      Provider<DataStoreRepository> dataStoreRepositoryProvider) {
    return new AppModule_ProvideAuthInterceptorFactory(dataStoreRepositoryProvider);
  }

  public static Interceptor provideAuthInterceptor(DataStoreRepository dataStoreRepository) {
    // checkNotNullFromProvides throws if the module method returns null, so a null interceptor
    // fails here instead of reaching OkHttp.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideAuthInterceptor(dataStoreRepository));
  }
}
