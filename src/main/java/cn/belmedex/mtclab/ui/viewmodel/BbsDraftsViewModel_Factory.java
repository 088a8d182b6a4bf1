/*
 * Builds BbsDraftsViewModel instances for Dagger: create keeps a BbsRepository provider, and each
 * get fetches a repository from it and passes it through newInstance to the constructor.
 */
package cn.belmedex.mtclab.ui.viewmodel;

import cn.belmedex.mtclab.bbs.BbsRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class BbsDraftsViewModel_Factory implements Factory<BbsDraftsViewModel> {
  private final Provider<BbsRepository> repoProvider;

  private BbsDraftsViewModel_Factory(Provider<BbsRepository> repoProvider) {
    this.repoProvider = repoProvider;
  }

  @Override
  public BbsDraftsViewModel get() {
    // Every call builds a new view model; the repository is resolved anew each time as well.
    return newInstance(repoProvider.get());
  }

  public static BbsDraftsViewModel_Factory create(Provider<BbsRepository> repoProvider) {
    return new BbsDraftsViewModel_Factory(repoProvider);
  }

  public static BbsDraftsViewModel newInstance(BbsRepository repo) {
    return new BbsDraftsViewModel(repo);
  }
}
