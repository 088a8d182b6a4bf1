/*
 * Builds AttendanceViewModel objects from one MainRepository provider. create keeps the provider
 * unread, and each get() fetches a repository from it and passes that to newInstance, which then
 * calls the constructor.
 */
package cn.belmedex.mtclab.ui.screens.profile;

import cn.belmedex.mtclab.data.repository.MainRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AttendanceViewModel_Factory implements Factory<AttendanceViewModel> {
  private final Provider<MainRepository> mainRepositoryProvider;

  private AttendanceViewModel_Factory(Provider<MainRepository> mainRepositoryProvider) {
    this.mainRepositoryProvider = mainRepositoryProvider;
  }

  @Override
  public AttendanceViewModel get() {
    // The repository is fetched at call time, not in create, and every call returns a newly
    // constructed view model.
    return newInstance(mainRepositoryProvider.get());
  }

  public static AttendanceViewModel_Factory create(Provider<MainRepository> mainRepositoryProvider) {
    return new AttendanceViewModel_Factory(mainRepositoryProvider);
  }

  public static AttendanceViewModel newInstance(MainRepository mainRepository) {
    return new AttendanceViewModel(mainRepository);
  }
}
