/*
 * Carries the CalViewModel class name for the key module's lazy class key.
 */
package cn.belmedex.mtclab.cal;

public final class CalViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static CalViewModel keepFieldType;

  public static String lazyClassKeyName = "cn.belmedex.mtclab.cal.CalViewModel";
}
