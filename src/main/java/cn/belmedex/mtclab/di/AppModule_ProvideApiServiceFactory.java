package cn.belmedex.mtclab.di;

import cn.belmedex.mtclab.data.api.ApiService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import okhttp3.Interceptor;

/**
 * Produces ApiService through AppModule, which builds the Retrofit client around the provided auth
 * interceptor. AppModule is called again on every get(). Written by hand in the style of the other
 * AppModule factories (the Dagger pass does not generate module factories).
 */
public final class AppModule_ProvideApiServiceFactory implements Factory<ApiService> {
  private final Provider<Interceptor> authInterceptorProvider;

  private AppModule_ProvideApiServiceFactory(Provider<Interceptor> authInterceptorProvider) {
    this.authInterceptorProvider = authInterceptorProvider;
  }

  @Override
  public ApiService get() {
    return provideApiService(authInterceptorProvider.get());
  }

  public static AppModule_ProvideApiServiceFactory create(
      Provider<Interceptor> authInterceptorProvider) {
    return new AppModule_ProvideApiServiceFactory(authInterceptorProvider);
  }

  public static ApiService provideApiService(Interceptor authInterceptor) {
    // Throws NullPointerException if AppModule returns null, so the result is never null.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideApiService(authInterceptor));
  }
}
