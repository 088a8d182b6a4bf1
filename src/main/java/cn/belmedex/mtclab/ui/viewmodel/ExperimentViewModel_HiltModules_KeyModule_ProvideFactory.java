/*
 * Factory for ExperimentViewModel's key-set flag: get and provide return KeyModule.provide's true,
 * and create returns one shared instance.
 */
package cn.belmedex.mtclab.ui.viewmodel;

import dagger.internal.Factory;

public final class ExperimentViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ExperimentViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ExperimentViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Defers building the single factory until create first touches INSTANCE.
   */
  private static final class InstanceHolder {
    static final ExperimentViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ExperimentViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
