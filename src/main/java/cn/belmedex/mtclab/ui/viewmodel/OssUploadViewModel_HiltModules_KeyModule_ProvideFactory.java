/*
 * Supplies OssUploadViewModel's key set entry as a Dagger factory: create() returns one shared
 * instance from the holder class, and get() boxes the result of KeyModule.provide(), which is
 * always true.
 */
package cn.belmedex.mtclab.ui.viewmodel;

import dagger.internal.Factory;

public final class OssUploadViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @ Override
  public Boolean get() {
    return provide();
  }

  public static OssUploadViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return OssUploadViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Loaded on the first create() call, so the instance is built once and lazily, with class
   * initialization making it thread-safe.
   */
  private static final class InstanceHolder {
    static final OssUploadViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new OssUploadViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
