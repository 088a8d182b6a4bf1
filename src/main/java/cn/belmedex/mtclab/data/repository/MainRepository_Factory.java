/*
 * Builds MainRepository instances from a single ApiService. get reads the service from its
 * provider on each call and then reaches the constructor through newInstance.
 */
package cn.belmedex.mtclab.data.repository;

import cn.belmedex.mtclab.data.api.ApiService;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MainRepository_Factory implements Factory<MainRepository> {
  private final Provider<ApiService> apiServiceProvider;

  private MainRepository_Factory(Provider<ApiService> apiServiceProvider) {
    this.apiServiceProvider = apiServiceProvider;
  }

  @Override
  public MainRepository get() {
    return newInstance(apiServiceProvider.get());
  }

  public static MainRepository_Factory create(Provider<ApiService> apiServiceProvider) {
    return new MainRepository_Factory(apiServiceProvider);
  }

  public static MainRepository newInstance(ApiService apiService) {
    // There are no checks and no caching, so every call yields a new repository.
    return new MainRepository(apiService);
  }
}
