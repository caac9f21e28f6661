/*
 * Click action that asks the view model to unban this row's banned user.
 */
package ru.calneria.app.ui.blogs.settings

internal class UnbanAction(
    private val vm: BlogSettingsViewModel,
    private val ban: BlogSettingsViewModel.BanRow,
) : () -> Unit {
    override fun invoke() {
        vm.unban(ban.bannedUserId)
    }
}
