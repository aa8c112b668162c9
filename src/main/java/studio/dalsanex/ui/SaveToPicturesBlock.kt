/*
 * Publishes a local PNG to the shared Pictures album: it inserts a MediaStore entry, then writes
 * the file's bytes to that entry's URI.
 */
package studio.dalsanex.ui

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File

internal fun saveToPicturesBlock(context: Context, path: String) { saveToPictures(context, File(path)) }

/** Adds the PNG to the shared Pictures/MastersStudio album through MediaStore. */
internal fun saveToPictures(context: Context, file: File) {
    val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, file.name)
        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        // Android 10 and later place the image by relative path; older releases need an absolute
        // DATA path whose folder must already exist, hence mkdirs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/MastersStudio")
        else put(MediaStore.Images.Media.DATA, File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MastersStudio/${file.name}").apply { parentFile?.mkdirs() }.path)
    }
    // insert returns null when no entry can be created, and error then throws
    // IllegalStateException.
    val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: error("No picture entry")
    context.contentResolver.openOutputStream(uri)!!.use { it.write(file.readBytes()) }
}
