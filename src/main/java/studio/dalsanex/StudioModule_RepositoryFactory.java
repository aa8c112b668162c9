/*
 * Builds a StudioRepository from a Context, Settings and CreationDao, each drawn from its own
 * provider, and passes them to StudioModule.repository. The DAO provider may in turn resolve the
 * database, so one get() can trigger a chain of lookups.
 */
package studio.dalsanex;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import studio.dalsanex.data.CreationDao;
import studio.dalsanex.data.Settings;
import studio.dalsanex.network.StudioRepository;

public final class StudioModule_RepositoryFactory implements Factory<StudioRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<Settings> settingsProvider;

  private final Provider<CreationDao> daoProvider;

  /**
   * The parameter order of context, settings and DAO must match create and repository, since all
   * three are positional.
   */
  private StudioModule_RepositoryFactory(Provider<Context> contextProvider,
      Provider<Settings> settingsProvider, Provider<CreationDao> daoProvider) {
    this.contextProvider = contextProvider;
    this.settingsProvider = settingsProvider;
    this.daoProvider = daoProvider;
  }

  @Override
  public StudioRepository get() {
    // All three providers are asked on every call, so any scoping of the dependencies comes from
    // the providers, not from this factory.
    return repository(contextProvider.get(), settingsProvider.get(), daoProvider.get());
  }

  public static StudioModule_RepositoryFactory create(Provider<Context> contextProvider,
      Provider<Settings> settingsProvider, Provider<CreationDao> daoProvider) {
    return new StudioModule_RepositoryFactory(contextProvider, settingsProvider, daoProvider);
  }

  public static StudioRepository repository(Context context, Settings settings, CreationDao dao) {
    // A null repository from StudioModule fails here rather than reaching callers.
    return Preconditions.checkNotNullFromProvides(StudioModule.INSTANCE.repository(context, settings, dao));
  }
}
