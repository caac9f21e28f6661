/*
 * Draws a chat's header: a row that switches between a title mode (back button, tappable title and
 * subtitle, search and members buttons) and a search mode (back arrow plus query field), with an
 * area below that follows the same mode. The mode and the query live in local remembered state,
 * and every mode change goes through one setter that also reports it to two callbacks. The
 * subtitle uses the given strings first and falls back to the view model's headerSubtitle.
 * ChatHeaderContent stores a full argument set, and its invoke composes chatHeaderContent with it.
 */
package ru.calneria.app.ui.chats

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Captures the arguments of one chatHeaderContent call, so it can be composed again with the same
 * values.
 */
class ChatHeaderContent(
    private val `$chatId`: String,
    private val `$dmLastSeen`: String,
    private val `$chatDescription`: String,
    private val `$onClick`: () -> Unit,
    private val `$dmLineContent`: @Composable () -> Unit,
    private val `$onShowMembers`: (String, String, String) -> Unit,
    private val `$onSearchBack`: (String, String) -> Unit,
    private val `$onSearchActiveChange`: (String, Boolean) -> Unit,
    private val `$onQueryChange`: (String, String) -> Unit,
    private val `$searchContent`: @Composable ColumnScope.() -> Unit,
    private val `$onBack`: () -> Unit,
    private val `$onToggleSearch`: (Boolean) -> Unit,
    private val `$onShowInfo`: (String) -> Unit,
    private val `$dmContent`: @Composable ColumnScope.() -> Unit,
    private val `$collapsedMemberContent`: @Composable (ColumnScope, Long.() -> Unit) -> Unit,
    private val `$chatTitle`: String,
    private val `$viewModel`: ChatViewModel,
) {
    /**
     * Holds no state of its own, so each call recomposes from the values captured at construction.
     */
    @Composable
    operator fun invoke() {
        // This is a positional call, so keep it in step with chatHeaderContent's parameter order.
        chatHeaderContent(
        `$chatId`, `$dmLastSeen`, `$chatDescription`, `$onClick`, `$dmLineContent`, `$onShowMembers`, `$onSearchBack`, `$onSearchActiveChange`, `$onQueryChange`, `$searchContent`, `$onBack`, `$onToggleSearch`, `$onShowInfo`, `$dmContent`, `$collapsedMemberContent`, `$chatTitle`, `$viewModel`)
    }
}

/**
 * Шапка чата: «назад», название с подзаголовком (был в сети, описание или статус из модели),
 * поиск по чату и участники. В режиме поиска вместо названия — строка запроса.
 */
@Composable
internal fun chatHeaderContent(
    chatId: String,
    dmLastSeen: String,
    chatDescription: String,
    onClick: () -> Unit,
    dmLineContent: @Composable () -> Unit,
    onShowMembers: (String, String, String) -> Unit,
    onSearchBack: (String, String) -> Unit,
    onSearchActiveChange: (String, Boolean) -> Unit,
    onQueryChange: (String, String) -> Unit,
    searchContent: @Composable ColumnScope.() -> Unit,
    onBack: () -> Unit,
    onToggleSearch: (Boolean) -> Unit,
    onShowInfo: (String) -> Unit,
    dmContent: @Composable ColumnScope.() -> Unit,
    collapsedMemberContent: @Composable (ColumnScope, Long.() -> Unit) -> Unit,
    chatTitle: String,
    viewModel: ChatViewModel,
) {
    // collectAsState without an initial value needs a StateFlow; each new emission recomposes the
    // header, though the value shows only when both dmLastSeen and chatDescription are empty.
    val subtitle by viewModel.headerSubtitle.collectAsState()
    // Held with remember, so it survives recomposition but starts over as false when the header
    // leaves composition.
    var searching by remember { mutableStateOf(false) }
    // Leaving search mode does not clear this, so opening search again shows the previous text.
    var query by remember { mutableStateOf("") }
    // Flips the local flag first, then calls onToggleSearch and onSearchActiveChange in that
    // order; both search buttons go through it, so the flag and the two callbacks stay in step.
    val setSearching = { on: Boolean -> searching = on; onToggleSearch(on); onSearchActiveChange(chatId, on) }
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (searching) {
                // setSearching(false) runs before onSearchBack, and onSearchBack still receives
                // the current query because nothing resets it.
                IconButton(onClick = { setSearching(false); onSearchBack(chatId, query) }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                }
                // Each edit updates the local query and forwards it with chatId; weight(1f) gives
                // the field all width left after the arrow.
                TextField(query, { query = it; onQueryChange(chatId, it) }, Modifier.weight(1f), singleLine = true)
            } else {
                ChatBackButton(onBack = onBack)
                // A single tap on the title column calls onClick and then onShowInfo with this
                // chat's id.
                Column(Modifier.weight(1f).clickable { onClick(); onShowInfo(chatId) }) {
                    Text(chatTitle, style = MaterialTheme.typography.titleMedium, maxLines = 1)
                    // Takes the first non-empty value: with dmLastSeen "" and chatDescription
                    // "Group", the line shows "Group"; with both empty, it shows the model
                    // subtitle.
                    Text(dmLastSeen.ifEmpty { chatDescription.ifEmpty { subtitle } }, style = MaterialTheme.typography.bodySmall, maxLines = 1)
                    dmLineContent()
                }
                IconButton(onClick = { setSearching(true) }) { Icon(Icons.Default.Search, contentDescription = "Поиск") }
                // Passes the same title and description that the header shows.
                IconButton(onClick = { onShowMembers(chatId, chatTitle, chatDescription) }) {
                    Icon(Icons.Default.Group, contentDescription = "Участники")
                }
            }
        }
        // While searching, searchContent replaces both dmContent and the member area.
        if (searching) searchContent() else {
            dmContent()
            // Passes this Column's scope and a no-op Long receiver lambda, so that callback does
            // nothing when invoked.
            collapsedMemberContent(this) {}
        }
    }
}
