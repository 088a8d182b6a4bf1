/*
 * Builds SahJournalsViewModel instances for Dagger: create stores a provider of SahRepository, and
 * each get call pulls a repository from it and passes it to newInstance.
 */
package cn.belmedex.mtclab.sciaihub;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class SahJournalsViewModel_Factory implements Factory<SahJournalsViewModel> {
  private final Provider<SahRepository> repoProvider;

  private SahJournalsViewModel_Factory(Provider<SahRepository> repoProvider) {
    this.repoProvider = repoProvider;
  }

  @Override
  public SahJournalsViewModel get() {
    // A repository is fetched on every get, so whether view models share one depends on that
    // provider's scope.
    return newInstance(repoProvider.get());
  }

  public static SahJournalsViewModel_Factory create(Provider<SahRepository> repoProvider) {
    return new SahJournalsViewModel_Factory(repoProvider);
  }

  public static SahJournalsViewModel newInstance(SahRepository repo) {
    return new SahJournalsViewModel(repo);
  }
}
