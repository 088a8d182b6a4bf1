/*
 * Holds SahDetailViewModel's qualified class name as the string key for KeyModule's lazy key-set
 * entry.
 */
package cn.belmedex.mtclab.sciaihub;

public final class SahDetailViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "cn.belmedex.mtclab.sciaihub.SahDetailViewModel";

  static SahDetailViewModel keepFieldType;
}
