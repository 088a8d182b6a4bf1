/*
 * Holds the class name that the lazy class key for CalViewModel refers to.
 */
package cn.belmedex.mtclab.cal;

public final class CalViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static CalViewModel keepFieldType;

  public static String lazyClassKeyName = "cn.belmedex.mtclab.cal.CalViewModel";
}
