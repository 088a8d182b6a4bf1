/*
 * Builds LrExpViewModel instances for Dagger: create stores a provider of LrRepository, and each
 * get call pulls a repository from it and passes it to newInstance.
 */
package cn.belmedex.mtclab.labrec;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class LrExpViewModel_Factory implements Factory<LrExpViewModel> {
  private final Provider<LrRepository> repoProvider;

  private LrExpViewModel_Factory(Provider<LrRepository> repoProvider) {
    this.repoProvider = repoProvider;
  }

  @Override
  public LrExpViewModel get() {
    // A repository is fetched on every get, so whether view models share one depends on that
    // provider's scope.
    return newInstance(repoProvider.get());
  }

  public static LrExpViewModel_Factory create(Provider<LrRepository> repoProvider) {
    return new LrExpViewModel_Factory(repoProvider);
  }

  public static LrExpViewModel newInstance(LrRepository repo) {
    return new LrExpViewModel(repo);
  }
}
