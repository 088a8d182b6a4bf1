/*
 * Holds the string map key for the key-set entry. It names DevicesViewModel just as the binds key
 * does.
 */
package cn.belmedex.mtclab.ui.screens.profile;

public final class DevicesViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static DevicesViewModel keepFieldType;

  public static String lazyClassKeyName = "cn.belmedex.mtclab.ui.screens.profile.DevicesViewModel";
}
