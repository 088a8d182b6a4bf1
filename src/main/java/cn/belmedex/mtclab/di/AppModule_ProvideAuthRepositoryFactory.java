/*
 * Supplies AuthRepository through AppModule's provideAuthRepository rather than the repository's
 * own constructor, so whatever setup that module method does applies to every instance this
 * factory returns.
 */
package cn.belmedex.mtclab.di;

import cn.belmedex.mtclab.data.api.ApiService;
import cn.belmedex.mtclab.data.repository.AuthRepository;
import cn.belmedex.mtclab.data.repository.DataStoreRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppModule_ProvideAuthRepositoryFactory implements Factory<AuthRepository> {
  private final Provider<ApiService> apiServiceProvider;

  private final Provider<DataStoreRepository> dataStoreRepositoryProvider;

  private AppModule_ProvideAuthRepositoryFactory(Provider<ApiService> apiServiceProvider,
      Provider<DataStoreRepository> dataStoreRepositoryProvider) {
    this.apiServiceProvider = apiServiceProvider;
    this.dataStoreRepositoryProvider = dataStoreRepositoryProvider;
  }

  @Override
  public AuthRepository get() {
    // Java evaluates arguments left to right, so the ApiService is resolved before the
    // DataStoreRepository, and both are fetched anew on each call.
    return provideAuthRepository(apiServiceProvider.get(), dataStoreRepositoryProvider.get());
  }

  public static AppModule_ProvideAuthRepositoryFactory create(
      Provider<ApiService> apiServiceProvider,
      Provider<DataStoreRepository> dataStoreRepositoryProvider) {
    return new AppModule_ProvideAuthRepositoryFactory(apiServiceProvider, dataStoreRepositoryProvider);
  }

  public static AuthRepository provideAuthRepository(ApiService apiService,
      DataStoreRepository dataStoreRepository) {
    // A null from the module method makes checkNotNullFromProvides throw, turning a bad binding
    // into an immediate failure.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideAuthRepository(apiService, dataStoreRepository));
  }
}
