/*
 * Checks that database files written in the version 1 and version 2 layouts still open through
 * StudioModule.database with their rows intact. Each round builds the table by hand, inserts one
 * row, stamps the version and closes the file, then opens it the app's way and reads the row by
 * id.
 */
package studio.dalsanex

import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import studio.dalsanex.stubs.RobolectricHost

@RunWith(RobolectricTestRunner::class)
class MigrationTest {
    @get:Rule val host = RobolectricHost()

    @Test
    fun olderDatabasesOpenWithTheirRows() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val v1 = "id TEXT NOT NULL, prompt TEXT NOT NULL, artistId TEXT NOT NULL, mode TEXT NOT NULL, aspect TEXT NOT NULL, " +
            "createdAt INTEGER NOT NULL, originalPath TEXT NOT NULL, exportPath TEXT NOT NULL, method TEXT NOT NULL"
        // Version 2 adds only sourcePhotoPath with an empty default, and neither layout has
        // ownerEmail, so the expected empty strings must come from opening the file.
        mapOf(1 to v1, 2 to "$v1, sourcePhotoPath TEXT NOT NULL DEFAULT ''").forEach { (version, columns) ->
            context.deleteDatabase("studio.db")
            val file = context.getDatabasePath("studio.db").apply { parentFile!!.mkdirs() }
            SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
                db.execSQL("CREATE TABLE creations ($columns, PRIMARY KEY(id))")
                db.execSQL("INSERT INTO creations (id, prompt, artistId, mode, aspect, createdAt, originalPath, exportPath, method) " +
                    "VALUES ('old', 'Harbour', 'monet', 'Prompt', 'Frame', 1, '/old.png', '', 'Native 4K')")
                // This sets SQLite's user_version, the number the opener compares with the current
                // schema; left unset the file would read as version 0.
                db.version = version
            }
            val database = StudioModule.database(context)
            val row = runBlocking { database.creations().find("old") }!!
            assertEquals(listOf("Harbour", "/old.png", "", ""), listOf(row.prompt, row.originalPath, row.sourcePhotoPath, row.ownerEmail))
            database.close()
        }
    }
}
