/*
 * Supplies a CreationDao by asking the injected provider for a StudioDatabase on each get() and
 * passing it to StudioModule.dao.
 */
package studio.dalsanex;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import studio.dalsanex.data.CreationDao;
import studio.dalsanex.data.StudioDatabase;

public final class StudioModule_DaoFactory implements Factory<CreationDao> {
  /**
   * Looked up lazily on each get() rather than when the factory is created.
   */
  private final Provider<StudioDatabase> dbProvider;

  private StudioModule_DaoFactory(Provider<StudioDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public CreationDao get() {
    return dao(dbProvider.get());
  }

  public static StudioModule_DaoFactory create(Provider<StudioDatabase> dbProvider) {
    return new StudioModule_DaoFactory(dbProvider);
  }

  public static CreationDao dao(StudioDatabase db) {
    // A null result from StudioModule.dao throws here instead of being handed to consumers.
    return Preconditions.checkNotNullFromProvides(StudioModule.INSTANCE.dao(db));
  }
}
