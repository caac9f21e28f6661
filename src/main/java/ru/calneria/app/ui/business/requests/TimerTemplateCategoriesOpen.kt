/*
 * Click handler that passes its stored template t and the showCategories state to
 * setTemplateCategories.
 */
package ru.calneria.app.ui.business.requests

import androidx.compose.runtime.MutableState

internal class TimerTemplateCategoriesOpen(
    private val t: TimerTemplate,
    private val showCategories: MutableState<TimerTemplate?>,
) : () -> Unit {
    override fun invoke() {
        setTemplateCategories(showCategories, t)
    }
}
