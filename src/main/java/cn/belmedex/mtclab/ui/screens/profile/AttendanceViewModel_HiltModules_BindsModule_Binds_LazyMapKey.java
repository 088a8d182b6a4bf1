/*
 * Holds the string map key for the binds entry, equal to AttendanceViewModel's fully qualified
 * class name.
 */
package cn.belmedex.mtclab.ui.screens.profile;

public final class AttendanceViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static AttendanceViewModel keepFieldType;

  public static String lazyClassKeyName = "cn.belmedex.mtclab.ui.screens.profile.AttendanceViewModel";
}
