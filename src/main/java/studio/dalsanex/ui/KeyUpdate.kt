/*
 * Stores the given key in settings, unless it is blank.
 */
package studio.dalsanex.ui

internal class KeyUpdate(
    private val key: String,
    private val viewModel: StudioViewModel
) {
    suspend operator fun invoke() {
        if (key.isNotBlank()) viewModel.settings.key = key
    }
}
