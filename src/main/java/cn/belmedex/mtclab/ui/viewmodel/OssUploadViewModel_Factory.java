/*
 * Builds OssUploadViewModel instances for injection: create() keeps the main repository provider,
 * and each get() fetches a repository from it and passes it to newInstance(), which calls the
 * constructor.
 */
package cn.belmedex.mtclab.ui.viewmodel;

import cn.belmedex.mtclab.data.repository.MainRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class OssUploadViewModel_Factory implements Factory<OssUploadViewModel> {
  private final Provider<MainRepository> mainRepositoryProvider;

  private OssUploadViewModel_Factory(Provider<MainRepository> mainRepositoryProvider) {
    this.mainRepositoryProvider = mainRepositoryProvider;
  }

  @ Override
  public OssUploadViewModel get() {
    return newInstance(mainRepositoryProvider.get());
  }

  public static OssUploadViewModel_Factory create(Provider<MainRepository> mainRepositoryProvider) {
    return new OssUploadViewModel_Factory(mainRepositoryProvider);
  }

  public static OssUploadViewModel newInstance(MainRepository mainRepository) {
    return new OssUploadViewModel(mainRepository);
  }
}
