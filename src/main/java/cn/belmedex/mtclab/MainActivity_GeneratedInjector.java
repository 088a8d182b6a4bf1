/*
 * Injection hook that ActivityC implements to fill MainActivity's fields.
 */
package cn.belmedex.mtclab;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
