/*
 * Key string for ChatListViewModel's key-set entry; the typed field keeps that class referenced.
 */
package cn.belmedex.mtclab.ui.viewmodel;

public final class ChatListViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static ChatListViewModel keepFieldType;

  public static String lazyClassKeyName = "cn.belmedex.mtclab.ui.viewmodel.ChatListViewModel";
}
