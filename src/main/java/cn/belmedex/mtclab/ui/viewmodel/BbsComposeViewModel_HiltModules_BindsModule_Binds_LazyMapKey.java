/*
 * Class-name string behind BindsModule's lazy key; it must equal BbsComposeViewModel's fully
 * qualified name.
 */
package cn.belmedex.mtclab.ui.viewmodel;

public final class BbsComposeViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  @SuppressWarnings("rawtypes")
  static BbsComposeViewModel keepFieldType;

  public static String lazyClassKeyName =
      "cn.belmedex.mtclab.ui.viewmodel.BbsComposeViewModel";
}
