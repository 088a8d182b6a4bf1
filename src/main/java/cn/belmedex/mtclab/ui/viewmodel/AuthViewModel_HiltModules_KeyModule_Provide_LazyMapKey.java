/*
 * Names AuthViewModel for KeyModule's lazy class key, using the same string as the BindsModule
 * key.
 */
package cn.belmedex.mtclab.ui.viewmodel;

public final class AuthViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  @SuppressWarnings("rawtypes")
  static AuthViewModel keepFieldType;

  public static String lazyClassKeyName =
      "cn.belmedex.mtclab.ui.viewmodel.AuthViewModel";
}
