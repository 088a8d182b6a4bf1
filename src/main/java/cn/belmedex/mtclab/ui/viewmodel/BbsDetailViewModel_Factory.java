/*
 * Builds BbsDetailViewModel instances for Dagger from three providers stored by create, for
 * BbsRepository, ChatRepository and SavedStateHandle; each get reads all three and hands them to
 * newInstance, which calls the constructor.
 */
package cn.belmedex.mtclab.ui.viewmodel;

import androidx.lifecycle.SavedStateHandle;

import cn.belmedex.mtclab.bbs.BbsRepository;
import cn.belmedex.mtclab.chat.ChatRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class BbsDetailViewModel_Factory implements Factory<BbsDetailViewModel> {
  private final Provider<BbsRepository> repoProvider;

  private final Provider<ChatRepository> chatRepoProvider;

  private final Provider<SavedStateHandle> handleProvider;

  private BbsDetailViewModel_Factory(Provider<BbsRepository> repoProvider,
      Provider<ChatRepository> chatRepoProvider, Provider<SavedStateHandle> handleProvider) {
    this.repoProvider = repoProvider;
    this.chatRepoProvider = chatRepoProvider;
    this.handleProvider = handleProvider;
  }

  @Override
  public BbsDetailViewModel get() {
    // Arguments are evaluated left to right, so the providers are read in the order repo,
    // chatRepo, handle, and each call builds a separate view model.
    return newInstance(repoProvider.get(), chatRepoProvider.get(), handleProvider.get());
  }

  public static BbsDetailViewModel_Factory create(Provider<BbsRepository> repoProvider,
      Provider<ChatRepository> chatRepoProvider, Provider<SavedStateHandle> handleProvider) {
    return new BbsDetailViewModel_Factory(repoProvider, chatRepoProvider, handleProvider);
  }

  public static BbsDetailViewModel newInstance(BbsRepository repo, ChatRepository chatRepo,
      SavedStateHandle handle) {
    // The parameter order here and the order get passes values in must both line up with the
    // constructor's order of repo, chatRepo, handle.
    return new BbsDetailViewModel(repo, chatRepo, handle);
  }
}
