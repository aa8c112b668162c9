/*
 * Hilt module that wires persistence and networking as app-wide objects: one Room database, one
 * settings store, and a repository built on both plus the DAO.
 */
package studio.dalsanex

import android.content.Context
import androidx.room.Room
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import studio.dalsanex.data.CreationDao
import studio.dalsanex.data.Settings
import studio.dalsanex.data.StudioDatabase
import studio.dalsanex.network.StudioRepository

@Module
@InstallIn(SingletonComponent::class)
object StudioModule {
    @Provides @Singleton
    fun database(@ApplicationContext c: Context): StudioDatabase =
        Room.databaseBuilder(c, StudioDatabase::class.java, "studio.db")
            .addMigrations(StudioDatabase.MIGRATION_1_2, StudioDatabase.MIGRATION_2_3)
            .enableMultiInstanceInvalidation()
            .build()

    /**
     * Not scoped, so each injection asks the shared database for its DAO.
     */
    @Provides fun dao(db: StudioDatabase): CreationDao = db.creations()

    @Provides @Singleton fun settings(@ApplicationContext c: Context): Settings = Settings(c)

    @Provides @Singleton
    fun repository(@ApplicationContext c: Context, settings: Settings, dao: CreationDao) =
        StudioRepository(c, settings, dao)
}
