/*
 * Declares injectMainActivity, which ActivityC inherits so the activity component can inject a
 * MainActivity.
 */
package studio.dalsanex;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
