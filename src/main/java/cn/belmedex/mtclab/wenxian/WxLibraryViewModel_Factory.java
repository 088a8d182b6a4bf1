/*
 * Builds WxLibraryViewModel instances: create wraps a repository provider, and each get() pulls a
 * WxRepository from it and passes it to newInstance, which calls the constructor.
 */
package cn.belmedex.mtclab.wenxian;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class WxLibraryViewModel_Factory implements Factory<WxLibraryViewModel> {
  private final Provider<WxRepository> repoProvider;

  private WxLibraryViewModel_Factory(Provider<WxRepository> repoProvider) {
    this.repoProvider = repoProvider;
  }

  @Override
  public WxLibraryViewModel get() {
    // The provider is queried per call, so no repository is fetched before a view model is
    // requested.
    return newInstance(repoProvider.get());
  }

  public static WxLibraryViewModel_Factory create(Provider<WxRepository> repoProvider) {
    return new WxLibraryViewModel_Factory(repoProvider);
  }

  public static WxLibraryViewModel newInstance(WxRepository repo) {
    return new WxLibraryViewModel(repo);
  }
}
