/*
 * Builds HomeExtraViewModel objects from two Dagger providers. create only stores the providers.
 * Each get() asks both providers for a value and hands them to newInstance, data store first,
 * which then calls the constructor.
 */
package cn.belmedex.mtclab.ui.screens.home;

import cn.belmedex.mtclab.data.repository.DataStoreRepository;
import cn.belmedex.mtclab.labrec.LrRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class HomeExtraViewModel_Factory implements Factory<HomeExtraViewModel> {
  private final Provider<DataStoreRepository> dsProvider;

  private final Provider<LrRepository> lrProvider;

  private HomeExtraViewModel_Factory(Provider<DataStoreRepository> dsProvider,
      Provider<LrRepository> lrProvider) {
    this.dsProvider = dsProvider;
    this.lrProvider = lrProvider;
  }

  @Override
  public HomeExtraViewModel get() {
    // The providers are read on every call, so each get() returns a new view model rather than a
    // cached one.
    return newInstance(dsProvider.get(), lrProvider.get());
  }

  public static HomeExtraViewModel_Factory create(Provider<DataStoreRepository> dsProvider,
      Provider<LrRepository> lrProvider) {
    return new HomeExtraViewModel_Factory(dsProvider, lrProvider);
  }

  public static HomeExtraViewModel newInstance(DataStoreRepository ds, LrRepository lr) {
    return new HomeExtraViewModel(ds, lr);
  }
}
