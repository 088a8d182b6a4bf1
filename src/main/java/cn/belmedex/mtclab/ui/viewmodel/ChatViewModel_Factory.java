/*
 * Creates ChatViewModel instances for Dagger from a ChatRepository provider and a SavedStateHandle
 * provider. create stores both, get asks each for a value, and newInstance passes the repository
 * first and the handle second to the constructor.
 */
package cn.belmedex.mtclab.ui.viewmodel;

import androidx.lifecycle.SavedStateHandle;

import cn.belmedex.mtclab.chat.ChatRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ChatViewModel_Factory implements Factory<ChatViewModel> {
  private final Provider<ChatRepository> repoProvider;

  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private ChatViewModel_Factory(Provider<ChatRepository> repoProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    this.repoProvider = repoProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
  }

  @Override
  public ChatViewModel get() {
    // Both providers are read per call, so each view model gets the values current at creation
    // time.
    return newInstance(repoProvider.get(), savedStateHandleProvider.get());
  }

  public static ChatViewModel_Factory create(Provider<ChatRepository> repoProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    return new ChatViewModel_Factory(repoProvider, savedStateHandleProvider);
  }

  /**
   * Static so the view model can be built from ready values without going through providers.
   */
  public static ChatViewModel newInstance(ChatRepository repo,
      SavedStateHandle savedStateHandle) {
    return new ChatViewModel(repo, savedStateHandle);
  }
}
