/*
 * Changes the account password after checking that both new entries match. A mismatch throws from
 * require and is reported through failure, the same way as repository errors.
 */
package studio.dalsanex.ui

internal class PasswordChange(
    private val password: String,
    private val confirm: String,
    private val viewModel: StudioViewModel,
    private val current: String
) {
    suspend operator fun invoke() {
        try {
            require(password == confirm) { "The new passwords do not match." }
            viewModel.repository.changePassword(current, password)
            viewModel.accountChanged()
            viewModel.message = "Password changed. Please sign in again."
        } catch (error: Exception) {
            viewModel.failure(error)
        } finally {
            // Runs after both success and failure, so the busy flag is always cleared.
            viewModel.accountBusy = false
        }
    }
}
