/*
 * Declares the hook through which a component injects fields into a BootReceiver.
 */
package cn.belmedex.mtclab.chat;

public interface BootReceiver_GeneratedInjector {
  void injectBootReceiver(BootReceiver broadcastReceiver);
}
