/*
 * Builds ProfileViewModel instances for injection from three repository providers: auth, main and
 * data store. create() stores the providers; each get() fetches one value from each provider and
 * passes them to newInstance(), which calls the constructor directly, so every call yields a new
 * view model.
 */
package cn.belmedex.mtclab.ui.viewmodel;

import cn.belmedex.mtclab.data.repository.AuthRepository;
import cn.belmedex.mtclab.data.repository.DataStoreRepository;
import cn.belmedex.mtclab.data.repository.MainRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ProfileViewModel_Factory implements Factory<ProfileViewModel> {
  /**
   * The three providers are kept in constructor parameter order; get() and newInstance() rely on
   * that order, so a change to the constructor must be made here as well.
   */
  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<MainRepository> mainRepositoryProvider;

  private final Provider<DataStoreRepository> dataStoreRepositoryProvider;

  private ProfileViewModel_Factory(Provider<AuthRepository> authRepositoryProvider,
      Provider<MainRepository> mainRepositoryProvider,
      Provider<DataStoreRepository> dataStoreRepositoryProvider) {
    this.authRepositoryProvider = authRepositoryProvider;
    this.mainRepositoryProvider = mainRepositoryProvider;
    this.dataStoreRepositoryProvider = dataStoreRepositoryProvider;
  }

  @ Override
  public ProfileViewModel get() {
    // Fetches auth, then main, then data store; with three arguments of different types, a
    // mismatch would fail to compile rather than pass the wrong repository.
    return newInstance(authRepositoryProvider.get(), mainRepositoryProvider.get(), dataStoreRepositoryProvider.get());
  }

  public static ProfileViewModel_Factory create(Provider<AuthRepository> authRepositoryProvider,
      Provider<MainRepository> mainRepositoryProvider,
      Provider<DataStoreRepository> dataStoreRepositoryProvider) {
    return new ProfileViewModel_Factory(authRepositoryProvider, mainRepositoryProvider, dataStoreRepositoryProvider);
  }

  /**
   * Static, so callers holding all three repositories can build the view model without providers.
   */
  public static ProfileViewModel newInstance(AuthRepository authRepository,
      MainRepository mainRepository, DataStoreRepository dataStoreRepository) {
    return new ProfileViewModel(authRepository, mainRepository, dataStoreRepository);
  }
}
