/*
 * Shows any pending view-model message as a snackbar and clears it only after the snackbar is
 * dismissed.
 */
package studio.dalsanex.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun showMessageSnackbarEffect(model: StudioViewModel, snackbar: SnackbarHostState) {
    model.message?.let { snackbar.showSnackbar(it); model.message = null }
}
