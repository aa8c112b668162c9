/*
 * Supplies a StudioDatabase by taking a Context from the provider and passing it to
 * StudioModule.database; instances are built only through create.
 */
package studio.dalsanex;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import studio.dalsanex.data.StudioDatabase;

public final class StudioModule_DatabaseFactory implements Factory<StudioDatabase> {
  private final Provider<Context> contextProvider;

  private StudioModule_DatabaseFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public StudioDatabase get() {
    // Nothing in this factory caches, so every get() calls StudioModule.database again.
    return database(contextProvider.get());
  }

  public static StudioModule_DatabaseFactory create(Provider<Context> contextProvider) {
    return new StudioModule_DatabaseFactory(contextProvider);
  }

  public static StudioDatabase database(Context context) {
    // checkNotNullFromProvides rejects a null database from StudioModule.
    return Preconditions.checkNotNullFromProvides(StudioModule.INSTANCE.database(context));
  }
}
