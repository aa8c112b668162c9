/*
 * Follows one WorkManager export request by its id and passes every WorkInfo update to an
 * ExportStateCollector, which cancels the given scope once the work finishes.
 */
package studio.dalsanex.ui

import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import kotlinx.coroutines.CoroutineScope
import studio.dalsanex.data.Creation

internal class ExportObserver(
    private val work: WorkManager,
    private val request: OneTimeWorkRequest,
    private val viewModel: StudioViewModel,
    private val creation: Creation
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        work.getWorkInfoByIdFlow(request.id).collect(ExportStateCollector(viewModel, creation, scope))
    }
}
