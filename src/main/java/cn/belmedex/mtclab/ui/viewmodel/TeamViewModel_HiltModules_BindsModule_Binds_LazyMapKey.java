package cn.belmedex.mtclab.ui.viewmodel;

/**
 * Holds the class name used as the lazy map key for {@link TeamViewModel}.
 */
public final class TeamViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "cn.belmedex.mtclab.ui.viewmodel.TeamViewModel";

  /**
   * Typed field lets shrinker keep rules hold this class matching the string key.
   */
  static TeamViewModel keepFieldType;
}
