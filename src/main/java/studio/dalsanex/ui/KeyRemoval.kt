/*
 * Clears the key held in the view model's settings.
 */
package studio.dalsanex.ui

internal class KeyRemoval(private val viewModel: StudioViewModel) {
    suspend operator fun invoke() {
        viewModel.settings.key = ""
    }
}
