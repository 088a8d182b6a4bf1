/*
 * Builds LrHomeViewModel instances for Dagger: create stores a provider of LrRepository, and each
 * get call pulls a repository from it and passes it to newInstance.
 */
package cn.belmedex.mtclab.labrec;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class LrHomeViewModel_Factory implements Factory<LrHomeViewModel> {
  private final Provider<LrRepository> repoProvider;

  private LrHomeViewModel_Factory(Provider<LrRepository> repoProvider) {
    this.repoProvider = repoProvider;
  }

  @Override
  public LrHomeViewModel get() {
    // A repository is fetched on every get, so whether view models share one depends on that
    // provider's scope.
    return newInstance(repoProvider.get());
  }

  public static LrHomeViewModel_Factory create(Provider<LrRepository> repoProvider) {
    return new LrHomeViewModel_Factory(repoProvider);
  }

  public static LrHomeViewModel newInstance(LrRepository repo) {
    return new LrHomeViewModel(repo);
  }
}
