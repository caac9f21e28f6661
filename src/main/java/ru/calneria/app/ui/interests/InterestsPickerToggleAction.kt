/*
 * A click handler that asks the view model to toggle the captured topic by its id.
 */
package ru.calneria.app.ui.interests

import ru.calneria.app.data.api.InterestTopicModel

class InterestsPickerToggleAction(
    private val viewModel: InterestsPickerViewModel,
    private val topic: InterestTopicModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggle(topic.id)
    }
}
