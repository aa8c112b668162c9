/*
 * Room database at schema version 3 holding only the creations table; its companion migrations
 * each add one column so older files upgrade in place.
 */
package studio.dalsanex.data

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [Creation::class], version = 3, exportSchema = false)
abstract class StudioDatabase : RoomDatabase() {
    abstract fun creations(): CreationDao

    companion object {
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // NOT NULL with a default gives existing rows a value and matches the non-null
                // Kotlin field Room checks against.
                db.execSQL("ALTER TABLE creations ADD COLUMN sourcePhotoPath TEXT NOT NULL DEFAULT ''")
            }
        }

        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE creations ADD COLUMN ownerEmail TEXT NOT NULL DEFAULT ''")
            }
        }
    }
}
