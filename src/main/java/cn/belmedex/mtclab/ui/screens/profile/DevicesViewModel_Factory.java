/*
 * Builds DevicesViewModel objects from one DataStoreRepository provider. create stores the
 * provider, and get() reads it and forwards the value to newInstance, which calls the constructor.
 */
package cn.belmedex.mtclab.ui.screens.profile;

import cn.belmedex.mtclab.data.repository.DataStoreRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class DevicesViewModel_Factory implements Factory<DevicesViewModel> {
  private final Provider<DataStoreRepository> dsProvider;

  private DevicesViewModel_Factory(Provider<DataStoreRepository> dsProvider) {
    this.dsProvider = dsProvider;
  }

  @Override
  public DevicesViewModel get() {
    // Each call reads the provider again and constructs a fresh view model.
    return newInstance(dsProvider.get());
  }

  public static DevicesViewModel_Factory create(Provider<DataStoreRepository> dsProvider) {
    return new DevicesViewModel_Factory(dsProvider);
  }

  public static DevicesViewModel newInstance(DataStoreRepository ds) {
    return new DevicesViewModel(ds);
  }
}
