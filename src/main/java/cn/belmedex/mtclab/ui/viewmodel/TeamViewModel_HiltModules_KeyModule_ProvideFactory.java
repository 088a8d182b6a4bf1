/*
 * Supplies the TeamViewModel key-set marker to Dagger as a Boolean; get boxes the result of
 * KeyModule.provide, which is always true.
 */
package cn.belmedex.mtclab.ui.viewmodel;

import dagger.internal.Factory;

public final class TeamViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static TeamViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return TeamViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Holds one shared factory, created on the first call to create, because the factory keeps no
   * state.
   */
  private static final class InstanceHolder {
    static final TeamViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new TeamViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
