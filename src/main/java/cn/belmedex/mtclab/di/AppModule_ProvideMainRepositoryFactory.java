/*
 * Provides MainRepository by handing an ApiService from its provider to
 * AppModule.provideMainRepository on each get call, with a null check on the module's result.
 */
package cn.belmedex.mtclab.di;

import cn.belmedex.mtclab.data.api.ApiService;
import cn.belmedex.mtclab.data.repository.MainRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppModule_ProvideMainRepositoryFactory implements Factory<MainRepository> {
  private final Provider<ApiService> apiServiceProvider;

  private AppModule_ProvideMainRepositoryFactory(Provider<ApiService> apiServiceProvider) {
    this.apiServiceProvider = apiServiceProvider;
  }

  @Override
  public MainRepository get() {
    return provideMainRepository(apiServiceProvider.get());
  }

  public static AppModule_ProvideMainRepositoryFactory create(
      Provider<ApiService> apiServiceProvider) {
    return new AppModule_ProvideMainRepositoryFactory(apiServiceProvider);
  }

  public static MainRepository provideMainRepository(ApiService apiService) {
    // Unlike MainRepository_Factory, which calls the constructor directly, this path goes through
    // the module method and rejects a null return.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideMainRepository(apiService));
  }
}
