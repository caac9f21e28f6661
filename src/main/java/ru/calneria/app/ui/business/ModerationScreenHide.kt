/*
 * Callback that, when invoked, writes the organization's id paired with the action "hide" into the
 * shared showReasonDialog state.
 */
package ru.calneria.app.ui.business

import androidx.compose.runtime.MutableState

internal class ModerationHide(
    private val org: OrgModerationItem,
    private val showReasonDialog: MutableState<Pair<String, String>?>
) : () -> Unit {
    override fun invoke() {
        showReasonDialog.value = org.id to "hide";
    }

}
