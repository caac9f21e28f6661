/*
 * Renders the invite links screen body by choosing among a spinner, an empty-state hint and a
 * keyed lazy list of invite links. The choice reads the loading and links State holders, so it
 * changes when they change. The showUses and showRevoke states, the context, the scope and the
 * snackbar host are passed unchanged to each row's builder, so every row shares them with the
 * caller.
 */
package ru.calneria.app.ui.chats.invites

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import ru.calneria.app.data.api.InviteLinkDto

// Scaffold body of the invite links screen; padding comes from the Scaffold.
@Composable
internal fun InviteLinksContent(
    padding: PaddingValues,
    loading: State<Boolean>,
    links: State<List<InviteLinkDto>>,
    context: Context,
    scope: CoroutineScope,
    snackbarHost: SnackbarHostState,
    showUses: MutableState<InviteLinkDto?>,
    showRevoke: MutableState<InviteLinkDto?>,
    error: State<String?>,
) {
        // The error text is drawn last in this Box, so it overlays the bottom-start corner
        // whichever branch is showing.
        Box(Modifier.fillMaxSize().padding(padding)) {
            when {
                // The spinner shows only when nothing is listed yet; a reload with existing links
                // keeps the list visible.
                loading.value && links.value.isEmpty() -> Box(
                    Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator() }
                // This branch is reached only when loading is false and the list is empty.
                links.value.isEmpty() -> Box(
                    Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "Ссылок пока нет. Создайте первую, чтобы пригласить участников.",
                        modifier = Modifier.padding(24.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                else -> LazyColumn(contentPadding = PaddingValues(vertical = 8.dp)) {
                    // Keying by linkId keeps each row's state attached to its link when the list
                    // changes; LazyColumn requires unique keys, so duplicate linkIds would fail
                    // here.
                    items(links.value.size, key = { links.value[it].linkId }) { index ->
                        inviteItemContent(
                            links.value,
                            context,
                            scope,
                            snackbarHost,
                            showUses,
                            showRevoke,
                        )(this, index)
                    }
                }
            }
            // A null error draws nothing; any non-null string is shown even while the list is
            // visible.
            error.value?.let { err ->
                Text(
                    err,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
}
