package cn.belmedex.mtclab.wenxian;

public final class WxReaderViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static WxReaderViewModel keepFieldType;

  // Pass LazyClassKey to Dagger as a String class name to avoid a Class-level dependency.
  public static String lazyClassKeyName = "cn.belmedex.mtclab.wenxian.WxReaderViewModel";
}
