/*
 * Injects the repo field of an already created ChatActionReceiver, taking a ChatRepository from
 * the provider on every injectMembers call.
 */
package cn.belmedex.mtclab.chat;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class ChatActionReceiver_MembersInjector implements MembersInjector<ChatActionReceiver> {
  private final Provider<ChatRepository> repoProvider;

  private ChatActionReceiver_MembersInjector(Provider<ChatRepository> repoProvider) {
    this.repoProvider = repoProvider;
  }

  @Override
  public void injectMembers(ChatActionReceiver instance) {
    injectRepo(instance, repoProvider.get());
  }

  public static MembersInjector<ChatActionReceiver> create(
      Provider<ChatRepository> repoProvider) {
    return new ChatActionReceiver_MembersInjector(repoProvider);
  }

  public static void injectRepo(ChatActionReceiver instance, ChatRepository repo) {
    // This is a plain field assignment, and the same static method lets code inject a chosen
    // repository without a provider.
    instance.repo = repo;
  }
}
