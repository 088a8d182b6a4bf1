/*
 * Builds AppearanceViewModel objects from one DataStoreRepository provider. create stores the
 * provider without reading it; get() reads it and passes the result to newInstance, which then
 * calls the constructor.
 */
package cn.belmedex.mtclab.ui.screens.profile;

import cn.belmedex.mtclab.data.repository.DataStoreRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AppearanceViewModel_Factory implements Factory<AppearanceViewModel> {
  private final Provider<DataStoreRepository> repoProvider;

  private AppearanceViewModel_Factory(Provider<DataStoreRepository> repoProvider) {
    this.repoProvider = repoProvider;
  }

  @Override
  public AppearanceViewModel get() {
    // The provider is read on every call, so each get() yields a new view model.
    return newInstance(repoProvider.get());
  }

  public static AppearanceViewModel_Factory create(Provider<DataStoreRepository> repoProvider) {
    return new AppearanceViewModel_Factory(repoProvider);
  }

  public static AppearanceViewModel newInstance(DataStoreRepository repo) {
    return new AppearanceViewModel(repo);
  }
}
