/*
 * Fills the dataStore field of an existing BootReceiver. injectMembers fetches a
 * DataStoreRepository from the provider each time and writes it through the static
 * injectDataStore.
 */
package cn.belmedex.mtclab.chat;

import cn.belmedex.mtclab.data.repository.DataStoreRepository;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class BootReceiver_MembersInjector implements MembersInjector<BootReceiver> {
  private final Provider<DataStoreRepository> dataStoreProvider;

  private BootReceiver_MembersInjector(Provider<DataStoreRepository> dataStoreProvider) {
    this.dataStoreProvider = dataStoreProvider;
  }

  @Override
  public void injectMembers(BootReceiver instance) {
    injectDataStore(instance, dataStoreProvider.get());
  }

  public static MembersInjector<BootReceiver> create(
      Provider<DataStoreRepository> dataStoreProvider) {
    return new BootReceiver_MembersInjector(dataStoreProvider);
  }

  public static void injectDataStore(BootReceiver instance, DataStoreRepository dataStore) {
    // The field is written directly, which needs dataStore to be visible within this package.
    instance.dataStore = dataStore;
  }
}
