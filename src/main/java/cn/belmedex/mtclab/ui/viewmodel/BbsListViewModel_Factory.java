/*
 * Builds BbsListViewModel instances for Dagger: create keeps a BbsRepository provider, each get
 * fetches a repository and passes it through newInstance to the constructor, and every call yields
 * a new view model.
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
public final class BbsListViewModel_Factory implements Factory<BbsListViewModel> {
  private final Provider<BbsRepository> repoProvider;

  private BbsListViewModel_Factory(Provider<BbsRepository> repoProvider) {
    this.repoProvider = repoProvider;
  }

  @Override
  public BbsListViewModel get() {
    return newInstance(repoProvider.get());
  }

  public static BbsListViewModel_Factory create(Provider<BbsRepository> repoProvider) {
    return new BbsListViewModel_Factory(repoProvider);
  }

  // Lets callers build the view model straight from a repository they already hold, without going
  // through a provider.
  public static BbsListViewModel newInstance(BbsRepository repo) {
    return new BbsListViewModel(repo);
  }
}
