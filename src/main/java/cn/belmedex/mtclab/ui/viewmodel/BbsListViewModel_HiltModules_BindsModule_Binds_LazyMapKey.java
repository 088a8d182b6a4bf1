/*
 * Supplies BbsListViewModel's class name as the string map key; the typed field keeps that type
 * referenced.
 */
package cn.belmedex.mtclab.ui.viewmodel;

public final class BbsListViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static BbsListViewModel keepFieldType;

  public static String lazyClassKeyName = "cn.belmedex.mtclab.ui.viewmodel.BbsListViewModel";
}
