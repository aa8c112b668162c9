/*
 * Room row for one stored creation, keyed by a string id; the later columns carry defaults so
 * callers may leave them out.
 */
package studio.dalsanex.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "creations")
data class Creation(
    @PrimaryKey val id: String,
    val prompt: String,
    val artistId: String,
    val mode: String,
    val aspect: String,
    val createdAt: Long,
    val originalPath: String,
    val exportPath: String = "",
    val method: String = "Native 4K",
    val sourcePhotoPath: String = "",
    val ownerEmail: String = ""
)
