package cn.belmedex.mtclab.ui.viewmodel;

/**
 * Holds the class name used as the lazy map key for {@link TaskViewModel}.
 */
public final class TaskViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "cn.belmedex.mtclab.ui.viewmodel.TaskViewModel";

  /**
   * Typed field lets shrinker keep rules hold this class matching the string key.
   */
  static TaskViewModel keepFieldType;
}
