/*
 * Reports whether the settings' apiKey() returns a non-blank value.
 */
package studio.dalsanex.ui

internal class StoredKeyCheck(
    private val viewModel: StudioViewModel
) {
    suspend operator fun invoke() = viewModel.settings.apiKey().isNotBlank()
}
