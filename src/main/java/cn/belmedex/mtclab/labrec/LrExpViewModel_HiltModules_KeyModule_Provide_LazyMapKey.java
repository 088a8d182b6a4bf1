/*
 * Holds LrExpViewModel's qualified class name as the string key for KeyModule's lazy key-set
 * entry.
 */
package cn.belmedex.mtclab.labrec;

public final class LrExpViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "cn.belmedex.mtclab.labrec.LrExpViewModel";

  static LrExpViewModel keepFieldType;
}
