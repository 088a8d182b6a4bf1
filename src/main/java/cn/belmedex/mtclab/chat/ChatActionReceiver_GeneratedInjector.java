/*
 * Declares the hook through which a component injects fields into a ChatActionReceiver.
 */
package cn.belmedex.mtclab.chat;

public interface ChatActionReceiver_GeneratedInjector {
  void injectChatActionReceiver(ChatActionReceiver broadcastReceiver);
}
