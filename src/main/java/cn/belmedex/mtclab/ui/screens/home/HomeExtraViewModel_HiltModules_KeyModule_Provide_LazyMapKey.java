/*
 * Holds the string map key for the key-set entry. It names HomeExtraViewModel exactly as the binds
 * key does.
 */
package cn.belmedex.mtclab.ui.screens.home;

public final class HomeExtraViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static HomeExtraViewModel keepFieldType;

  public static String lazyClassKeyName = "cn.belmedex.mtclab.ui.screens.home.HomeExtraViewModel";
}
