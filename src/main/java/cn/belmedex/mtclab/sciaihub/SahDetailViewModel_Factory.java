/*
 * Builds SahDetailViewModel instances for Dagger: create stores a provider of SahRepository, and
 * each get call pulls a repository from it and passes it to newInstance.
 */
package cn.belmedex.mtclab.sciaihub;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class SahDetailViewModel_Factory implements Factory<SahDetailViewModel> {
  private final Provider<SahRepository> repoProvider;

  private SahDetailViewModel_Factory(Provider<SahRepository> repoProvider) {
    this.repoProvider = repoProvider;
  }

  @Override
  public SahDetailViewModel get() {
    // A repository is fetched on every get, so whether view models share one depends on that
    // provider's scope.
    return newInstance(repoProvider.get());
  }

  public static SahDetailViewModel_Factory create(Provider<SahRepository> repoProvider) {
    return new SahDetailViewModel_Factory(repoProvider);
  }

  public static SahDetailViewModel newInstance(SahRepository repo) {
    return new SahDetailViewModel(repo);
  }
}
