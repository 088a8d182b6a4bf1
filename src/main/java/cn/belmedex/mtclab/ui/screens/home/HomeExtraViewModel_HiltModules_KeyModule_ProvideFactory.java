/*
 * Exposes the KeyModule marker as a Dagger factory. It always yields true and is handed out
 * through one shared instance.
 */
package cn.belmedex.mtclab.ui.screens.home;

import dagger.internal.Factory;

public final class HomeExtraViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static HomeExtraViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // The holder class is loaded on the first call, so JVM class initialization creates the single
    // instance lazily and only once.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return HomeExtraViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final HomeExtraViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new HomeExtraViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
