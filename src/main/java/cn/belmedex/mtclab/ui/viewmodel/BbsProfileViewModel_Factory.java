/*
 * Builds BbsProfileViewModel instances for Dagger from three providers: a BbsRepository, a
 * ChatRepository and a SavedStateHandle. create stores the providers, and each get call asks every
 * provider for a value and hands the three values to newInstance, which calls the constructor.
 */
package cn.belmedex.mtclab.ui.viewmodel;

import androidx.lifecycle.SavedStateHandle;

import cn.belmedex.mtclab.bbs.BbsRepository;
import cn.belmedex.mtclab.chat.ChatRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class BbsProfileViewModel_Factory implements Factory<BbsProfileViewModel> {
  private final Provider<BbsRepository> repoProvider;

  private final Provider<ChatRepository> chatRepoProvider;

  private final Provider<SavedStateHandle> handleProvider;

  private BbsProfileViewModel_Factory(Provider<BbsRepository> repoProvider,
      Provider<ChatRepository> chatRepoProvider, Provider<SavedStateHandle> handleProvider) {
    this.repoProvider = repoProvider;
    this.chatRepoProvider = chatRepoProvider;
    this.handleProvider = handleProvider;
  }

  @Override
  public BbsProfileViewModel get() {
    // Providers are read on each get rather than in the constructor, so each new view model
    // receives whatever the providers return at that moment.
    return newInstance(repoProvider.get(), chatRepoProvider.get(), handleProvider.get());
  }

  public static BbsProfileViewModel_Factory create(Provider<BbsRepository> repoProvider,
      Provider<ChatRepository> chatRepoProvider, Provider<SavedStateHandle> handleProvider) {
    return new BbsProfileViewModel_Factory(repoProvider, chatRepoProvider, handleProvider);
  }

  /**
   * Static so a caller that already holds the three values can build the view model without
   * providers.
   */
  public static BbsProfileViewModel newInstance(BbsRepository repo, ChatRepository chatRepo,
      SavedStateHandle handle) {
    return new BbsProfileViewModel(repo, chatRepo, handle);
  }
}
