/*
 * Shows the contact list filtered by contact group, with one chip for each group plus one for all
 * contacts. Groups, friends, the selected group id and the error are flows in
 * ContactGroupsViewModel, and tapping a chip calls selectGroup. parseHex turns a stored "#RRGGBB"
 * into an opaque Compose Color by forcing the alpha byte to FF; for example, "#1E88E5" becomes
 * 0xFF1E88E5, while "#FFF", "#80FF0000", "ZZZZZZ" or null become gray. The other contact screens
 * use parseHex for their color dots. ContactRow draws one contact with a letter avatar.
 */
package ru.calneria.app.ui.contacts

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.People
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.calneria.app.ui.contacts.`ComposableSingletons$ContactsScreenKt` as S

/** Контакты с фильтром по группе; нажатие открывает карточку контакта, значок — друзей и заявки. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContactsScreen(
    onBack: () -> Unit,
    onContactGroups: () -> Unit,
    onContactClick: (FriendItem) -> Unit,
    onOpenFriends: () -> Unit = {},
    vm: ContactGroupsViewModel = viewModel(),
) {
    val groups by vm.groups.collectAsState()
    val friends by vm.friends.collectAsState()
    val selectedGroupId by vm.selectedGroupId.collectAsState()
    val error by vm.error.collectAsState()

    // The current selection is passed back rather than null, so the screen does not reset the
    // filter to all contacts on entry.
    LaunchedEffect(Unit) {
        vm.loadGroups()
        vm.selectGroup(selectedGroupId)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = S.lambda_1,
                navigationIcon = { IconButton(onClick = onBack, content = S.lambda_2) },
                actions = {
                    IconButton(onClick = onOpenFriends) { Icon(Icons.Default.People, contentDescription = "Друзья и заявки") }
                    IconButton(onClick = onContactGroups, content = S.lambda_3)
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            LazyRow(
                contentPadding = PaddingValues(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The all-contacts chip counts as selected when the selected id is null, which is
                // what selectGroup(null) requests.
                item { FilterChip(selected = selectedGroupId == null, onClick = { vm.selectGroup(null) }, label = S.lambda_4) }
                // Group chips are keyed by id, so ids must be unique within groups.
                items(groups.size, key = { groups[it].id }) { i ->
                    val g = groups[i]
                    FilterChip(
                        selected = selectedGroupId == g.id,
                        onClick = { vm.selectGroup(g.id) },
                        label = { Text(g.name) },
                        leadingIcon = { Box(Modifier.size(10.dp).clip(CircleShape).background(parseHex(g.color))) },
                    )
                }
            }
            error?.let { Text(it, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error) }
            // The message and the list are both placed. With no friends the list adds no rows, so
            // only the message shows.
            if (friends.isEmpty()) {
                Text("Нет контактов", Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            LazyColumn(Modifier.fillMaxSize()) {
                // Keyed by userId, which must be unique. ContactItemContent builds the item body
                // from the list and the click handler, then runs with this item scope and index.
                items(friends.size, key = { friends[it].userId }) { index ->
                    ContactItemContent(friends, onContactClick)(this, index)
                }
            }
        }
    }
}

/**
 * Draws one clickable contact row with a circular avatar showing the first letter of the name.
 */
@Composable
internal fun ContactRow(item: FriendItem, onClick: () -> Unit) {
    // Uses ifEmpty rather than a null check, so an empty display name falls back to the user id.
    val name = item.displayName.ifEmpty { item.userId }
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(40.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primary),
            contentAlignment = Alignment.Center,
        ) {
            // Shows the first character in upper case; for example, "борис" gives "Б". If both the
            // name and the id are empty, the circle stays blank.
            Text(name.take(1).uppercase(), color = MaterialTheme.colorScheme.onPrimary)
        }
        Spacer(Modifier.width(12.dp))
        Text(name, style = MaterialTheme.typography.bodyLarge)
    }
}

/** Цвет группы из "#RRGGBB"; без цвета или с ошибкой в записи — серый. */
internal fun parseHex(hex: String?): Color =
    hex?.removePrefix("#")?.takeIf { it.length == 6 }?.toLongOrNull(16)?.let { Color(it or 0xFF000000L) } ?: Color.Gray
