/*
 * Dagger factory for KeyModule's boolean value: get and provide both delegate to
 * KeyModule.provide.
 */
package studio.dalsanex.ui;

import dagger.internal.Factory;

public final class StudioViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static StudioViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return StudioViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Java loads this holder class on the first call to create, so that call builds the single
   * shared instance.
   */
  private static final class InstanceHolder {
    static final StudioViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new StudioViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
