/*
 * Supplies the key-set marker for WxLibraryViewModel: get() and the static provide() both delegate
 * to KeyModule.provide(), so each returns true.
 */
package cn.belmedex.mtclab.wenxian;

import dagger.internal.Factory;

public final class WxLibraryViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static WxLibraryViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return WxLibraryViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The one shared factory is built when create() first touches this holder.
   */
  private static final class InstanceHolder {
    static final WxLibraryViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new WxLibraryViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
