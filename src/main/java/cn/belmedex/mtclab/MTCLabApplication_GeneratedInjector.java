package cn.belmedex.mtclab;

/** HAND-WRITTEN (hilt-compiler would generate it). SingletonC implements it. */
public interface MTCLabApplication_GeneratedInjector {
  void injectMTCLabApplication(MTCLabApplication application);
}
