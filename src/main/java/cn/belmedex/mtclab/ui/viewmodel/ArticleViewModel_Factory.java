/*
 * Builds ArticleViewModel instances for Dagger: the provider given to create is kept, and every
 * get fetches a MainRepository from it and passes it through newInstance to the constructor.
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
public final class ArticleViewModel_Factory implements Factory<ArticleViewModel> {
  private final Provider<MainRepository> mainRepositoryProvider;

  private ArticleViewModel_Factory(Provider<MainRepository> mainRepositoryProvider) {
    this.mainRepositoryProvider = mainRepositoryProvider;
  }

  @Override
  public ArticleViewModel get() {
    // Each call yields a separate view model; newInstance can also be called directly with a
    // repository that is already resolved.
    return newInstance(mainRepositoryProvider.get());
  }

  public static ArticleViewModel_Factory create(Provider<MainRepository> mainRepositoryProvider) {
    return new ArticleViewModel_Factory(mainRepositoryProvider);
  }

  public static ArticleViewModel newInstance(MainRepository mainRepository) {
    return new ArticleViewModel(mainRepository);
  }
}
