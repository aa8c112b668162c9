/*
 * Copies the file off the main thread and turns the outcome into a user message.
 */
package studio.dalsanex.ui

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun copyToDocumentCoroutine(context: Context, uri: Uri, path: String, model: StudioViewModel) {
    // runCatching catches any thrown exception, so a failed copy sets the failure message instead
    // of propagating.
    runCatching { withContext(Dispatchers.IO) { copyToDocumentBlock(context, uri, path) } }
        .onSuccess { model.message = "Artwork saved." }
        .onFailure { model.message = "The artwork could not be saved." }
}
