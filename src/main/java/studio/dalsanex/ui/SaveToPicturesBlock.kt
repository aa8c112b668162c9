package studio.dalsanex.ui

import android.content.Context
import java.io.File

/**
 * Blocking file write; callers must run it off the main thread, as saveToPicturesCoroutine does.
 */
internal fun saveToPicturesBlock(context: Context, path: String) { saveToPictures(context, File(path)) }
