/*
 * Click handler that passes its stored template t and the showEdit state to setTemplateEdit.
 */
package ru.calneria.app.ui.business.requests

import androidx.compose.runtime.MutableState

internal class TimerTemplateEditOpen(
    private val t: TimerTemplate,
    private val showEdit: MutableState<TimerTemplate?>,
) : () -> Unit {
    override fun invoke() {
        setTemplateEdit(showEdit, t)
    }
}
