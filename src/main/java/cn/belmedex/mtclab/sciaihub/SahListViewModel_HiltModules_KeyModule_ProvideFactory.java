/*
 * Supplies KeyModule's boolean key-set entry to Dagger as a Factory. Create returns one shared
 * instance, and get boxes the result of the static provide call.
 */
package cn.belmedex.mtclab.sciaihub;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class SahListViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static SahListViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return SahListViewModel_HiltModules.KeyModule.provide();
  }

  // Java initializes this holder, and so INSTANCE, only when create first touches it.
  private static final class InstanceHolder {
    static final SahListViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SahListViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
