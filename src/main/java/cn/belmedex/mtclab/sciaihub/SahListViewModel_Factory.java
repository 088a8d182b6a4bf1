/*
 * Builds SahListViewModel instances for Dagger: create stores a provider of SahRepository, and
 * each get call pulls a repository from it and passes it to newInstance.
 */
package cn.belmedex.mtclab.sciaihub;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class SahListViewModel_Factory implements Factory<SahListViewModel> {
  private final Provider<SahRepository> repoProvider;

  private SahListViewModel_Factory(Provider<SahRepository> repoProvider) {
    this.repoProvider = repoProvider;
  }

  @Override
  public SahListViewModel get() {
    // A repository is fetched on every get, so whether view models share one depends on that
    // provider's scope.
    return newInstance(repoProvider.get());
  }

  public static SahListViewModel_Factory create(Provider<SahRepository> repoProvider) {
    return new SahListViewModel_Factory(repoProvider);
  }

  public static SahListViewModel newInstance(SahRepository repo) {
    return new SahListViewModel(repo);
  }
}
