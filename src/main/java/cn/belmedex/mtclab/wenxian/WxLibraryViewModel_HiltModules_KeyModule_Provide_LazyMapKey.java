package cn.belmedex.mtclab.wenxian;

public final class WxLibraryViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static WxLibraryViewModel keepFieldType;

  // Pass LazyClassKey to Dagger as a String class name to avoid a Class-level dependency.
  public static String lazyClassKeyName = "cn.belmedex.mtclab.wenxian.WxLibraryViewModel";
}
