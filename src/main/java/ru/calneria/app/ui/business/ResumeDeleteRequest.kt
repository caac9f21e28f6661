package ru.calneria.app.ui.business

import androidx.compose.runtime.MutableState

// Long click on a resume card: remember which resume the delete dialog is for.
internal class ResumeDeleteRequest(
    private val resume: ResumeItem,
    private val showDeleteDialog: MutableState<String?>,
) : () -> Unit {
    /**
     * Only the resume id goes into the shared state, not the item itself.
     */
    override fun invoke() {
        showDeleteDialog.value = resume.id
    }
}
