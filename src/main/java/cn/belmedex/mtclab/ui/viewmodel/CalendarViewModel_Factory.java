/*
 * Creates CalendarViewModel instances for Dagger from one MainRepository provider. get reads the
 * provider and passes its value to newInstance, which calls the constructor.
 */
package cn.belmedex.mtclab.ui.viewmodel;

import cn.belmedex.mtclab.data.repository.MainRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CalendarViewModel_Factory implements Factory<CalendarViewModel> {
  private final Provider<MainRepository> mainRepositoryProvider;

  private CalendarViewModel_Factory(Provider<MainRepository> mainRepositoryProvider) {
    this.mainRepositoryProvider = mainRepositoryProvider;
  }

  @Override
  public CalendarViewModel get() {
    // The repository is fetched on each call, not cached in the factory.
    return newInstance(mainRepositoryProvider.get());
  }

  public static CalendarViewModel_Factory create(
      Provider<MainRepository> mainRepositoryProvider) {
    return new CalendarViewModel_Factory(mainRepositoryProvider);
  }

  public static CalendarViewModel newInstance(MainRepository mainRepository) {
    return new CalendarViewModel(mainRepository);
  }
}
