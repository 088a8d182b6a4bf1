/*
 * Builds AuthViewModel instances for Dagger from two dependencies: create stores providers for
 * AuthRepository and DataStoreRepository, and each get draws one value from each and passes both
 * to newInstance, which calls the constructor.
 */
package cn.belmedex.mtclab.ui.viewmodel;

import cn.belmedex.mtclab.data.repository.AuthRepository;
import cn.belmedex.mtclab.data.repository.DataStoreRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class AuthViewModel_Factory implements Factory<AuthViewModel> {
  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<DataStoreRepository> dataStoreRepositoryProvider;

  private AuthViewModel_Factory(Provider<AuthRepository> authRepositoryProvider,
      Provider<DataStoreRepository> dataStoreRepositoryProvider) {
    this.authRepositoryProvider = authRepositoryProvider;
    this.dataStoreRepositoryProvider = dataStoreRepositoryProvider;
  }

  @Override
  public AuthViewModel get() {
    // Java evaluates the arguments left to right, so the auth repository is fetched before the
    // data-store repository, and a new view model results each time.
    return newInstance(authRepositoryProvider.get(), dataStoreRepositoryProvider.get());
  }

  public static AuthViewModel_Factory create(Provider<AuthRepository> authRepositoryProvider,
      Provider<DataStoreRepository> dataStoreRepositoryProvider) {
    return new AuthViewModel_Factory(authRepositoryProvider, dataStoreRepositoryProvider);
  }

  public static AuthViewModel newInstance(AuthRepository authRepository,
      DataStoreRepository dataStoreRepository) {
    // The argument order here must follow the constructor's parameter order.
    return new AuthViewModel(authRepository, dataStoreRepository);
  }
}
