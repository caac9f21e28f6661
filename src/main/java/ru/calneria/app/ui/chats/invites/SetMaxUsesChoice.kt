/*
 * Click handler that writes its fixed max-uses option into the shared selection state.
 */
package ru.calneria.app.ui.chats.invites

import androidx.compose.runtime.MutableState

private class SetMaxUsesChoice(
    private val choice: MaxUsesChoice,
    private val maxUsesChoiceState: MutableState<MaxUsesChoice>,
) : () -> Unit {
    override fun invoke() {
        maxUsesChoiceState.value = choice
    }
}
