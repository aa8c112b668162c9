/*
 * Builds StudioViewModel instances for Dagger from four providers. create stores the providers,
 * and each get call takes one value from every provider and passes the four, in constructor order,
 * to newInstance, which calls the constructor directly.
 */
package studio.dalsanex.ui;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import studio.dalsanex.data.CreationDao;
import studio.dalsanex.data.Settings;
import studio.dalsanex.network.StudioRepository;

public final class StudioViewModel_Factory implements Factory<StudioViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<StudioRepository> repositoryProvider;

  private final Provider<Settings> settingsProvider;

  private final Provider<CreationDao> daoProvider;

  /**
   * Private, so instances are made only through create.
   */
  private StudioViewModel_Factory(Provider<Context> contextProvider,
      Provider<StudioRepository> repositoryProvider, Provider<Settings> settingsProvider,
      Provider<CreationDao> daoProvider) {
    this.contextProvider = contextProvider;
    this.repositoryProvider = repositoryProvider;
    this.settingsProvider = settingsProvider;
    this.daoProvider = daoProvider;
  }

  @Override
  public StudioViewModel get() {
    // The providers are asked again on every call and newInstance always calls the constructor, so
    // each get returns a new view model.
    return newInstance(contextProvider.get(), repositoryProvider.get(), settingsProvider.get(), daoProvider.get());
  }

  public static StudioViewModel_Factory create(Provider<Context> contextProvider,
      Provider<StudioRepository> repositoryProvider, Provider<Settings> settingsProvider,
      Provider<CreationDao> daoProvider) {
    return new StudioViewModel_Factory(contextProvider, repositoryProvider, settingsProvider, daoProvider);
  }

  /**
   * Static, so code that already holds the four dependencies can build a view model without a
   * factory.
   */
  public static StudioViewModel newInstance(Context context, StudioRepository repository,
      Settings settings, CreationDao dao) {
    return new StudioViewModel(context, repository, settings, dao);
  }
}
