/*
 * Sets the repo field on a ChatService instance. injectMembers reads a ChatRepository from the
 * provider on each call and delegates to injectRepo.
 */
package cn.belmedex.mtclab.chat;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class ChatService_MembersInjector implements MembersInjector<ChatService> {
  private final Provider<ChatRepository> repoProvider;

  private ChatService_MembersInjector(Provider<ChatRepository> repoProvider) {
    this.repoProvider = repoProvider;
  }

  @Override
  public void injectMembers(ChatService instance) {
    injectRepo(instance, repoProvider.get());
  }

  /**
   * Each call wraps the given provider in a new injector; no injector instance is shared.
   */
  public static MembersInjector<ChatService> create(Provider<ChatRepository> repoProvider) {
    return new ChatService_MembersInjector(repoProvider);
  }

  public static void injectRepo(ChatService instance, ChatRepository repo) {
    instance.repo = repo;
  }
}
