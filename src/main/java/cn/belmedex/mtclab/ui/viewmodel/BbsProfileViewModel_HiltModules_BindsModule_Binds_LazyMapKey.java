/*
 * Holds BbsProfileViewModel's class name as the map key string; the typed field keeps that type
 * referenced.
 */
package cn.belmedex.mtclab.ui.viewmodel;

public final class BbsProfileViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static BbsProfileViewModel keepFieldType;

  public static String lazyClassKeyName = "cn.belmedex.mtclab.ui.viewmodel.BbsProfileViewModel";
}
