/*
 * Serves AiAssistantViewModel's key-set entry as a Dagger factory: get boxes the result of
 * provide, which forwards to KeyModule.provide, and create returns one shared instance.
 */
package cn.belmedex.mtclab.ui.viewmodel;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class AiAssistantViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static AiAssistantViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AiAssistantViewModel_HiltModules.KeyModule.provide();
  }

  // The JVM initializes this holder once, on the first create call, so the shared instance needs
  // no locking.
  private static final class InstanceHolder {
    static final AiAssistantViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AiAssistantViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
