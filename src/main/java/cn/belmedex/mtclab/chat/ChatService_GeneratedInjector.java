/*
 * Declares the hook through which a component injects fields into a ChatService.
 */
package cn.belmedex.mtclab.chat;

public interface ChatService_GeneratedInjector {
  void injectChatService(ChatService service);
}
