/*
 * Supplies CalViewModel instances to Dagger by reading a ChatRepository from its provider on each
 * get call and handing it to the constructor. newInstance lets callers build one directly from a
 * repository they already hold.
 */
package cn.belmedex.mtclab.cal;

import cn.belmedex.mtclab.chat.ChatRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CalViewModel_Factory implements Factory<CalViewModel> {
  private final Provider<ChatRepository> repoProvider;

  private CalViewModel_Factory(Provider<ChatRepository> repoProvider) {
    this.repoProvider = repoProvider;
  }

  @Override
  public CalViewModel get() {
    return newInstance(repoProvider.get());
  }

  public static CalViewModel_Factory create(Provider<ChatRepository> repoProvider) {
    return new CalViewModel_Factory(repoProvider);
  }

  public static CalViewModel newInstance(ChatRepository repo) {
    return new CalViewModel(repo);
  }
}
