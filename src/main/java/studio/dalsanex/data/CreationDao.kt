/*
 * Room access to creations: a live newest-first list, an insert-or-replace by id, a lookup by id,
 * and an update of the export path and method.
 */
package studio.dalsanex.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CreationDao {
    @Query("SELECT * FROM creations ORDER BY createdAt DESC")
    fun observe(): Flow<List<Creation>>

    /**
     * REPLACE makes a second put with the same id overwrite the earlier row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(creation: Creation)

    @Query("SELECT * FROM creations WHERE id = :id")
    suspend fun find(id: String): Creation?

    @Query("UPDATE creations SET exportPath = :path, method = :method WHERE id = :id")
    suspend fun exported(id: String, path: String, method: String)
}
