/*
 * Builds AiAssistantViewModel instances for Dagger: create stores a MainRepository provider, and
 * each get pulls a repository from it and hands it to newInstance, which calls the constructor.
 */
package cn.belmedex.mtclab.ui.viewmodel;

import cn.belmedex.mtclab.data.repository.MainRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class AiAssistantViewModel_Factory implements Factory<AiAssistantViewModel> {
  private final Provider<MainRepository> mainRepositoryProvider;

  private AiAssistantViewModel_Factory(Provider<MainRepository> mainRepositoryProvider) {
    this.mainRepositoryProvider = mainRepositoryProvider;
  }

  @Override
  public AiAssistantViewModel get() {
    // A new view model is built on every call; whether calls share one repository depends on how
    // MainRepository itself is bound.
    return newInstance(mainRepositoryProvider.get());
  }

  public static AiAssistantViewModel_Factory create(
      Provider<MainRepository> mainRepositoryProvider) {
    return new AiAssistantViewModel_Factory(mainRepositoryProvider);
  }

  public static AiAssistantViewModel newInstance(MainRepository mainRepository) {
    return new AiAssistantViewModel(mainRepository);
  }
}
