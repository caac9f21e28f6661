/*
 * Title with the ban count; reading bans.value here recomposes it whenever the list State changes.
 */
package ru.calneria.app.ui.chats.admin

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import ru.calneria.app.data.api.BanEntry

@Composable
internal fun BansListCountTitle(bans: State<List<BanEntry>>) {
    Text("Баны (${bans.value.size})")
}
