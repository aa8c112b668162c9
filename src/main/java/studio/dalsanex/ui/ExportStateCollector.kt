/*
 * Turns WorkInfo updates for an export into view model state. Progress is set on every update.
 * Once the work finishes, either an error message or the refreshed creation with its output path
 * and method is set. Both finished branches clear the exporting flag and cancel the scope.
 */
package studio.dalsanex.ui

import androidx.work.WorkInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.FlowCollector
import studio.dalsanex.data.Creation

internal class ExportStateCollector(
    private val viewModel: StudioViewModel,
    private val creation: Creation,
    private val scope: CoroutineScope
) : FlowCollector<WorkInfo?> {
    override suspend fun emit(info: WorkInfo?) {
        // Null updates are skipped, leaving state unchanged.
        val current = info ?: return
        viewModel.exportProgress = current.progress.getInt("progress", 0)
        if (!current.state.isFinished) return
        if (current.state != WorkInfo.State.SUCCEEDED) {
            viewModel.exportError = current.outputData.getString("error")
                ?: "Export stopped. Please try again."
            viewModel.exporting = false
            scope.cancel()
            return
        }
        val refreshed = viewModel.dao.find(creation.id)
        // Output fields are applied only while this creation is still selected.
        if (viewModel.selected?.id == creation.id) {
            viewModel.selected = refreshed
            viewModel.extraPath = current.outputData.getString("path")
            viewModel.extraMethod = current.outputData.getString("method")
        }
        viewModel.exporting = false
        scope.cancel()
    }
}
