/*
 * Builds WxReaderViewModel instances: create stores a WxRepository provider, and each get() asks
 * it for a repository and passes that to newInstance, which calls the constructor.
 */
package cn.belmedex.mtclab.wenxian;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class WxReaderViewModel_Factory implements Factory<WxReaderViewModel> {
  private final Provider<WxRepository> repoProvider;

  private WxReaderViewModel_Factory(Provider<WxRepository> repoProvider) {
    this.repoProvider = repoProvider;
  }

  @Override
  public WxReaderViewModel get() {
    // The repository is fetched here, on demand, not in the factory's constructor.
    return newInstance(repoProvider.get());
  }

  public static WxReaderViewModel_Factory create(Provider<WxRepository> repoProvider) {
    return new WxReaderViewModel_Factory(repoProvider);
  }

  public static WxReaderViewModel newInstance(WxRepository repo) {
    return new WxReaderViewModel(repo);
  }
}
