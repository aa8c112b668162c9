/*
 * Declares injectMastersApplication, which the root component SingletonC inherits to inject the
 * application.
 */
package studio.dalsanex;

public interface MastersApplication_GeneratedInjector {
  void injectMastersApplication(MastersApplication mastersApplication);
}
