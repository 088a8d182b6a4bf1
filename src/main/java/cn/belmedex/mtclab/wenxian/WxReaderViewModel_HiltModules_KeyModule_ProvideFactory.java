/*
 * Supplies the key-set marker for WxReaderViewModel: get() boxes the result of the static
 * provide(), which delegates to KeyModule.provide() and so returns true.
 */
package cn.belmedex.mtclab.wenxian;

import dagger.internal.Factory;

public final class WxReaderViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static WxReaderViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return WxReaderViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Lazily builds the one shared instance on the first create() call.
   */
  private static final class InstanceHolder {
    static final WxReaderViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new WxReaderViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
