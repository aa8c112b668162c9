/*
 * Saves the artwork to the Pictures album on the IO dispatcher and reports success or failure
 * through the view model's message.
 */
package studio.dalsanex.ui

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveToPicturesCoroutine(context: Context, path: String, model: StudioViewModel) {
    runCatching { withContext(Dispatchers.IO) { saveToPicturesBlock(context, path) } }
        .onSuccess { model.message = "Saved to Pictures/MastersStudio." }
        .onFailure { model.message = "The artwork could not be saved. Please check available storage." }
}
