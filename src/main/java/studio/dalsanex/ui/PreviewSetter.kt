/*
 * Sets the preview path on whatever dispatcher the caller uses.
 */
package studio.dalsanex.ui

internal class PreviewSetter(
    private val viewModel: StudioViewModel,
    private val path: String
) {
    suspend operator fun invoke() {
        viewModel.previewPath = path
    }
}
