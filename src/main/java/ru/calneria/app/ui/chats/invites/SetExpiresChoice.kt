/*
 * Click handler that stores its fixed expiry option. Choosing any option other than Custom also
 * clears the validation error.
 */
package ru.calneria.app.ui.chats.invites

import androidx.compose.runtime.MutableState

private class SetExpiresChoice(
    private val choice: ExpiresChoice,
    private val expiresChoiceState: MutableState<ExpiresChoice>,
    private val validationErrorState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        expiresChoiceState.value = choice
        if (choice != ExpiresChoice.Custom) validationErrorState.value = null
    }
}
