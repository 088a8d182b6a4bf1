package cn.belmedex.mtclab.wenxian;

public final class WxLibraryViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * The key string below must stay equal to WxLibraryViewModel's full class name.
   */
  static WxLibraryViewModel keepFieldType;

  // Pass LazyClassKey to Dagger as a String class name to avoid a Class-level dependency.
  public static String lazyClassKeyName = "cn.belmedex.mtclab.wenxian.WxLibraryViewModel";
}
