/*
 * Adapts the view model's groupTitle into a plain (String) -> String function value.
 */
package ru.calneria.app.ui.business.roles

class RoleGroupTitleFunction(private val viewModel: RolesViewModel) : Function1<String, String> {
    override operator fun invoke(title: String): String = viewModel.groupTitle(title)
}
