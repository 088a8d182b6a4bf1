/*
 * Builds TaskViewModel instances for Dagger: create wraps a MainRepository provider, and each get
 * call takes a repository from it and passes it to newInstance, returning a new view model every
 * time.
 */
package cn.belmedex.mtclab.ui.viewmodel;

import cn.belmedex.mtclab.data.repository.MainRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class TaskViewModel_Factory implements Factory<TaskViewModel> {
  private final Provider<MainRepository> mainRepositoryProvider;

  private TaskViewModel_Factory(Provider<MainRepository> mainRepositoryProvider) {
    this.mainRepositoryProvider = mainRepositoryProvider;
  }

  @Override
  public TaskViewModel get() {
    // The provider is queried on every call, so repository sharing depends on the scope of the
    // repository binding.
    return newInstance(mainRepositoryProvider.get());
  }

  public static TaskViewModel_Factory create(Provider<MainRepository> mainRepositoryProvider) {
    return new TaskViewModel_Factory(mainRepositoryProvider);
  }

  public static TaskViewModel newInstance(MainRepository mainRepository) {
    return new TaskViewModel(mainRepository);
  }
}
