/*
 * Stores LiteratureAssistantViewModel's fully qualified name as the string key for BindsModule's
 * lazy class key entry; it must match the class's real name.
 */
package cn.belmedex.mtclab.ui.viewmodel;

public final class LiteratureAssistantViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static LiteratureAssistantViewModel keepFieldType;

  public static String lazyClassKeyName = "cn.belmedex.mtclab.ui.viewmodel.LiteratureAssistantViewModel";
}
