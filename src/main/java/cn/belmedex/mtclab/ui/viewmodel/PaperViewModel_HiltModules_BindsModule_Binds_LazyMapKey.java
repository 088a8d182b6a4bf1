/*
 * Stores PaperViewModel's fully qualified name as the string key for BindsModule's lazy class key
 * entry.
 */
package cn.belmedex.mtclab.ui.viewmodel;

public final class PaperViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static PaperViewModel keepFieldType;

  public static String lazyClassKeyName = "cn.belmedex.mtclab.ui.viewmodel.PaperViewModel";
}
