/*
 * Holds SahListViewModel's qualified class name as the string key for KeyModule's lazy key-set
 * entry.
 */
package cn.belmedex.mtclab.sciaihub;

public final class SahListViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "cn.belmedex.mtclab.sciaihub.SahListViewModel";

  static SahListViewModel keepFieldType;
}
