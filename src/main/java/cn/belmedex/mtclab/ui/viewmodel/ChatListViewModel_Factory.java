/*
 * Creates ChatListViewModel instances for Dagger from a single ChatRepository provider; get reads
 * it and hands the value to newInstance.
 */
package cn.belmedex.mtclab.ui.viewmodel;

import cn.belmedex.mtclab.chat.ChatRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ChatListViewModel_Factory implements Factory<ChatListViewModel> {
  private final Provider<ChatRepository> repoProvider;

  private ChatListViewModel_Factory(Provider<ChatRepository> repoProvider) {
    this.repoProvider = repoProvider;
  }

  @Override
  public ChatListViewModel get() {
    // The provider is asked again on every call, so the factory keeps no repository of its own.
    return newInstance(repoProvider.get());
  }

  public static ChatListViewModel_Factory create(Provider<ChatRepository> repoProvider) {
    return new ChatListViewModel_Factory(repoProvider);
  }

  public static ChatListViewModel newInstance(ChatRepository repo) {
    return new ChatListViewModel(repo);
  }
}
