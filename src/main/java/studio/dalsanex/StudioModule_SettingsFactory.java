/*
 * Supplies Settings by passing the provider's Context to StudioModule.settings; get() delegates to
 * the static settings method.
 */
package studio.dalsanex;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import studio.dalsanex.data.Settings;

public final class StudioModule_SettingsFactory implements Factory<Settings> {
  private final Provider<Context> contextProvider;

  private StudioModule_SettingsFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public Settings get() {
    // A fresh lookup on every call; this factory keeps no instance between calls.
    return settings(contextProvider.get());
  }

  public static StudioModule_SettingsFactory create(Provider<Context> contextProvider) {
    return new StudioModule_SettingsFactory(contextProvider);
  }

  public static Settings settings(Context context) {
    // Fails fast if StudioModule.settings returns null.
    return Preconditions.checkNotNullFromProvides(StudioModule.INSTANCE.settings(context));
  }
}
