/*
 * Holds HomeViewModel's fully qualified name as the string key for KeyModule's lazy class key
 * entry.
 */
package cn.belmedex.mtclab.ui.viewmodel;

public final class HomeViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static HomeViewModel keepFieldType;

  public static String lazyClassKeyName = "cn.belmedex.mtclab.ui.viewmodel.HomeViewModel";
}
