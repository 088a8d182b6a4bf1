/*
 * Stores NoticeViewModel's fully qualified name as the string key for BindsModule's lazy class key
 * entry.
 */
package cn.belmedex.mtclab.ui.viewmodel;

public final class NoticeViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static NoticeViewModel keepFieldType;

  public static String lazyClassKeyName = "cn.belmedex.mtclab.ui.viewmodel.NoticeViewModel";
}
