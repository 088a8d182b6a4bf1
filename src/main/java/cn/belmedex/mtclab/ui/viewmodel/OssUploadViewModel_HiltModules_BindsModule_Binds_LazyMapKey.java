/*
 * Stores OssUploadViewModel's fully qualified name as the string key for BindsModule's lazy class
 * key entry.
 */
package cn.belmedex.mtclab.ui.viewmodel;

public final class OssUploadViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static OssUploadViewModel keepFieldType;

  public static String lazyClassKeyName = "cn.belmedex.mtclab.ui.viewmodel.OssUploadViewModel";
}
