/*
 * Sets the view model's preview path on the Main dispatcher, whatever dispatcher the caller runs
 * on.
 */
package studio.dalsanex.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class MainThreadPreviewSetter(
    private val viewModel: StudioViewModel
) {
    suspend operator fun invoke(path: String) {
        withContext(Dispatchers.Main) {
            viewModel.previewPath = path
        }
    }
}
