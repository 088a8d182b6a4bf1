/*
 * Stores PhoneBindViewModel's fully qualified name as the string key for KeyModule's lazy class
 * key entry.
 */
package cn.belmedex.mtclab.ui.viewmodel;

public final class PhoneBindViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static PhoneBindViewModel keepFieldType;

  public static String lazyClassKeyName = "cn.belmedex.mtclab.ui.viewmodel.PhoneBindViewModel";
}
