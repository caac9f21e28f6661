/*
 * Helpers for the profile screen: two suspend toggles that change friendship or block status on
 * the server and report the resulting state, button labels for those states, an avatar picker
 * dialog and a gender dropdown. A relationship is a plain string. The code handles "friend",
 * "request_sent" and "stranger", and the button label treats any other value as no relation. Both
 * toggles rethrow cancellation; any other failure becomes a short Toast and a fallback value
 * instead of an exception.
 */
package ru.calneria.app.ui.profile

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.transport.TransportManager

@Composable
internal fun profileTitle() {
    Text("Профиль")
}

/**
 * Переключает дружбу; возвращает новое отношение по ответу сервера («request_sent» — заявка
 * отправлена), при ошибке — прежнее [rel].
 */
internal suspend fun toggleFriend(isFriend: Boolean, userId: String, rel: String, context: Context): String = try {
    val answer = ApiEndpoints.toggleFriend(userId)
    // The server answer decides first: friend, then a pending request. If it reports neither, an
    // existing friendship or request becomes stranger, and otherwise rel is kept. For example,
    // isFriend = true with both answer flags false gives "stranger".
    if (answer.isFriend) "friend" else if (answer.requestSent) "request_sent" else if (isFriend || rel == "request_sent") "stranger" else rel
} catch (e: Exception) {
    // Rethrowing lets cancellation of the calling coroutine propagate instead of being reported as
    // an error Toast.
    if (e is CancellationException) throw e
    Toast.makeText(context, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
    // On failure the relation is returned unchanged.
    rel
}

/** Блокирует или разблокирует по состоянию на сервере; возвращает новое состояние. */
internal suspend fun toggleBlock(userId: String, context: Context): Boolean = try {
    // The code asks the server for the current state first and takes the opposite action, so the
    // toggle follows the server even if local state differs.
    val blocked = TransportManager.api.isBlocked(userId)
    if (blocked) {
        TransportManager.api.unblockUser(userId)
        // blockedSet is changed only after the server call returns, mirroring the new state
        // locally.
        TransportManager.blockedSet.remove(userId)
    } else {
        TransportManager.api.blockUser(userId)
        TransportManager.blockedSet.add(userId)
    }
    // The return value is the state after the toggle: true when the user is now blocked.
    !blocked
} catch (e: Exception) {
    if (e is CancellationException) throw e
    Toast.makeText(context, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
    // On failure the result comes from loadBlockedState for the user, not from the attempted
    // toggle.
    loadBlockedState(userId)
}

@Composable
internal fun RowScope.friendButtonContent(rel: String) {
    // Any relation other than friend or request_sent, stranger included, offers to add.
    Text(when (rel) { "friend" -> "Удалить из друзей"; "request_sent" -> "Заявка отправлена"; else -> "Добавить в друзья" })
}

@Composable
internal fun RowScope.blockButtonContent(isBlocked: Boolean) {
    Text(if (isBlocked) "Разблокировать" else "Заблокировать")
}

/** Набор аватаров: drawable avatar_<id>. */
private val MALE_AVATARS = listOf("m1", "m2", "m3")
private val FEMALE_AVATARS = listOf("f1", "f2", "f3")

@Composable
internal fun AvatarPickerDialog(currentId: String, gender: String, onSelect: (String) -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // An unknown or empty gender offers all six avatars, with the male ones first.
    val ids = when (gender) {
        "male" -> MALE_AVATARS
        "female" -> FEMALE_AVATARS
        else -> MALE_AVATARS + FEMALE_AVATARS
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Закрыть") } },
        title = { Text("Аватар") },
        text = {
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.fillMaxWidth(),
            ) {
                items(ids) { id ->
                    val resId = context.resources.getIdentifier("avatar_$id", "drawable", context.packageName)
                    Image(
                        painter = painterResource(resId),
                        contentDescription = "Аватар $id",
                        modifier = Modifier
                            .size(72.dp)
                            .clip(CircleShape)
                            .border(3.dp, if (id == currentId) MaterialTheme.colorScheme.primary else Color.Transparent, CircleShape)
                            .clickable { onSelect(id) },
                    )
                }
            }
        },
    )
}

/** Поле пола и его выпадающее меню; выбор сразу сохраняется через [onDismissCallback]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.GenderMenuItems(
    genders: List<Pair<String, String>>,
    currentGender: String,
    expanded: MutableState<Boolean>,
    model: ProfileViewModel,
    onDismissCallback: () -> Unit,
) {
    OutlinedTextField(
        value = genders.firstOrNull { it.first == currentGender }?.second ?: currentGender,
        onValueChange = {},
        readOnly = true,
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value) },
        modifier = Modifier.fillMaxWidth().menuAnchor(),
    )
    ExposedDropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
        for ((key, label) in genders) {
            DropdownMenuItem(
                text = { Text(label) },
                onClick = {
                    model.updateField("gender", key)
                    expanded.value = false
                    onDismissCallback()
                },
            )
        }
    }
}
