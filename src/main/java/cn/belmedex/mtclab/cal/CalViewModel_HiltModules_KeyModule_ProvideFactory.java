/*
 * Supplies the key-set marker for CalViewModel. get and provide both forward to KeyModule.provide,
 * so the result is always true.
 */
package cn.belmedex.mtclab.cal;

import dagger.internal.Factory;

public final class CalViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static CalViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return CalViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Class initialization builds INSTANCE once, when create first uses it.
   */
  private static final class InstanceHolder {
    static final CalViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new CalViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
