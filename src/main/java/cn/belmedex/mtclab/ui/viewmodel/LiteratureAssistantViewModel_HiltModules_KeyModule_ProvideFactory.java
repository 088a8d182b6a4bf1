/*
 * Supplies KeyModule's key set entry as a Dagger factory: create() returns one shared instance
 * built lazily by the holder class, and get() boxes the value of KeyModule.provide(), which is
 * always true.
 */
package cn.belmedex.mtclab.ui.viewmodel;

import dagger.internal.Factory;

public final class LiteratureAssistantViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @ Override
  public Boolean get() {
    return provide();
  }

  public static LiteratureAssistantViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return LiteratureAssistantViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class loads on the first create() call, so the single instance is built once, and
   * the JVM's class initialization makes that thread-safe without locks.
   */
  private static final class InstanceHolder {
    static final LiteratureAssistantViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new LiteratureAssistantViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
