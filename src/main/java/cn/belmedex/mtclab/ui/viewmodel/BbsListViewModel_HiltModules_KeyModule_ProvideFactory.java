/*
 * Dagger factory for BbsListViewModel's key-set flag: get and provide both return
 * KeyModule.provide's true, and create returns a single shared instance.
 */
package cn.belmedex.mtclab.ui.viewmodel;

import dagger.internal.Factory;

public final class BbsListViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static BbsListViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return BbsListViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class is loaded only on the first create call, so the instance is built lazily
   * without locking.
   */
  private static final class InstanceHolder {
    static final BbsListViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new BbsListViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
