/*
 * A composable title that shows how many mutes the state currently holds.
 */
package ru.calneria.app.ui.chats.admin

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import ru.calneria.app.data.api.MuteEntry

internal class MutesTitleContent(
    private val mutes: State<List<MuteEntry>>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading mutes.value here makes the title recompose whenever the list changes.
        Text("Заглушённые (${mutes.value.size})")
    }
}
