/*
 * Names ArticleViewModel for KeyModule's lazy class key, with the same string as the BindsModule
 * key.
 */
package cn.belmedex.mtclab.ui.viewmodel;

public final class ArticleViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  @SuppressWarnings("rawtypes")
  static ArticleViewModel keepFieldType;

  public static String lazyClassKeyName =
      "cn.belmedex.mtclab.ui.viewmodel.ArticleViewModel";
}
