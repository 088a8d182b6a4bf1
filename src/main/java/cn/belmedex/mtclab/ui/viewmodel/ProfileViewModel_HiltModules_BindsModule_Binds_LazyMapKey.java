package cn.belmedex.mtclab.ui.viewmodel;

/**
 * Holds the class name used as the lazy map key for {@link ProfileViewModel}.
 */
public final class ProfileViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "cn.belmedex.mtclab.ui.viewmodel.ProfileViewModel";

  /**
   * Typed field lets shrinker keep rules hold this class matching the string key.
   */
  static ProfileViewModel keepFieldType;
}
