/*
 * Builds BbsComposeViewModel instances for Dagger: create stores providers for BbsRepository and
 * SavedStateHandle, and each get reads both and passes them through newInstance to the
 * constructor, giving a new view model per call.
 */
package cn.belmedex.mtclab.ui.viewmodel;

import androidx.lifecycle.SavedStateHandle;

import cn.belmedex.mtclab.bbs.BbsRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class BbsComposeViewModel_Factory implements Factory<BbsComposeViewModel> {
  private final Provider<BbsRepository> repoProvider;

  // Like the repository, the handle is looked up on each get rather than held by the factory.
  private final Provider<SavedStateHandle> handleProvider;

  private BbsComposeViewModel_Factory(Provider<BbsRepository> repoProvider,
      Provider<SavedStateHandle> handleProvider) {
    this.repoProvider = repoProvider;
    this.handleProvider = handleProvider;
  }

  @Override
  public BbsComposeViewModel get() {
    // Arguments are evaluated left to right, so the repository is fetched before the handle.
    return newInstance(repoProvider.get(), handleProvider.get());
  }

  public static BbsComposeViewModel_Factory create(Provider<BbsRepository> repoProvider,
      Provider<SavedStateHandle> handleProvider) {
    return new BbsComposeViewModel_Factory(repoProvider, handleProvider);
  }

  public static BbsComposeViewModel newInstance(BbsRepository repo, SavedStateHandle handle) {
    return new BbsComposeViewModel(repo, handle);
  }
}
