/*
 * Stores OssUploadViewModel's fully qualified name as the string key for KeyModule's lazy class
 * key entry.
 */
package cn.belmedex.mtclab.ui.viewmodel;

public final class OssUploadViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static OssUploadViewModel keepFieldType;

  public static String lazyClassKeyName = "cn.belmedex.mtclab.ui.viewmodel.OssUploadViewModel";
}
