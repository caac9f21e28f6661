/*
 * Gates composable content on a chat permission and recomputes the check whenever admin events for
 * that chat arrive, maps server error codes to user-facing Russian text, and parses hex color
 * strings with a gray fallback.
 */
package ru.calneria.app.ui.chats.admin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.filter
import ru.calneria.app.data.AdminChatEvent
import ru.calneria.app.data.ChatAdminEventBus
import ru.calneria.app.data.PermissionsCache

/** Готовые цвета для быстрого выбора роли (RGB hex). */
val ROLE_COLOR_PRESETS = listOf(
    "#3498db", "#e74c3c", "#2ecc71", "#f39c12",
    "#9b59b6", "#1abc9c", "#34495e", "#e67e22"
)

// ─── Обёртка скрытия контрола по правам ──────────────────────────────────────

/**
 * Показывает [content] только если у [userId] есть право [key] в [chatId].
 * Источник истины — [PermissionsCache], пересчёт по сигналам обновления
 * ([ChatAdminEventBus]: смена ролей/самих ролей).
 */
@Composable
fun ShowIfPermission(
    chatId: String,
    userId: String,
    key: String,
    content: @Composable () -> Unit
) {
    // With a blank id nothing is shown and no permission lookup or event collection starts.
    if (chatId.isBlank() || userId.isBlank()) return
    // A counter that serves as a key of the produceState below, so each bump reruns the permission
    // lookup.
    val version = remember { mutableStateOf(0) }
    // Keyed only by chat and user, so a change of key alone does not restart event collection; it
    // only reruns the lookup through produceState.
    LaunchedEffect(chatId, userId) {
        ChatAdminEventBus.events
            .filter { e ->
                e.chatId == chatId &&
                    (e is AdminChatEvent.ParticipantRolesChanged ||
                        e is AdminChatEvent.RoleUpdated ||
                        e is AdminChatEvent.RoleDeleted ||
                        e is AdminChatEvent.RoleCreated)
            }
            .collect { version.value++ }
    }
    // Starts as null, so content stays hidden until the first lookup finishes. On a key change the
    // previous result stays in place until the new lookup completes.
    val allowed = produceState<Boolean?>(initialValue = null, chatId, userId, key, version.value) {
        value = withContext(Dispatchers.IO) { PermissionsCache.hasPermission(chatId, userId, key) }
    }.value
    // Both false and a pending null hide the content.
    if (allowed == true) content()
}

// ─── Преобразование кодов ошибок в понятный текст ────────────────────────────

fun humanizeAdminError(code: String): String = when {
    // Codes are matched by substring and the first matching branch wins, so the order of these
    // branches decides the message when a string contains several codes.
    code.contains("BUILTIN_ROLE_CANNOT_UNASSIGN") -> "Базовую роль нельзя снять"
    code.contains("BUILTIN_ROLE_CANNOT_ASSIGN") -> "Базовая роль назначается автоматически"
    code.contains("BUILTIN_ROLE_LOCK") -> "Базовая роль защищена от изменений"
    code.contains("BUILTIN_NAME_RESERVED") -> "Это имя зарезервировано для базовой роли"
    code.contains("PERMISSION_NOT_GRANTABLE") -> "Это право нельзя выдать через роль"
    code.contains("ROLE_LIMIT_REACHED") -> "Превышен лимит ролей в чате"
    code.contains("USER_BANNED") -> "Пользователь забанен в этом чате"
    code.contains("USER_MUTED") -> "Пользователь временно заглушен"
    code.contains("CHAT_READ_ONLY_PENDING_OWNER") -> "Чат заблокирован до завершения передачи владения"
    code.contains("REVERT_WINDOW_EXPIRED") -> "Окно отката истекло (можно откатывать до 30 минут)"
    code.contains("ACTION_IRREVERSIBLE") -> "Это действие нельзя откатить"
    code.contains("PERMISSION_DENIED") -> "Недостаточно прав"
    code.contains("NOT_PARTICIPANT") -> "Вы не участник чата"
    code.contains("CHAT_NOT_FOUND") -> "Чат не найден"
    code.contains("ROLE_NOT_FOUND") -> "Роль не найдена"
    else -> "Ошибка: ${code.trim()}"
}

// ─── Утилита hex → Color ─────────────────────────────────────────────────────

fun parseHexColor(hex: String): Color {
    val s = hex.trim().removePrefix("#")
    return try {
        // A non-hex string throws here, which the catch turns into gray.
        val value = s.toLong(16)
        // Lengths other than 6 or 8, such as the three-digit short form, also fall back to gray.
        when (s.length) {
            // Six digits get an opaque alpha byte: "#3498db" becomes 0xFF3498DB in ARGB.
            6 -> Color(value or 0xFF000000L)
            // Eight digits are read as AARRGGBB, with the alpha byte already included.
            8 -> Color(value)
            else -> Color(0xFF888888L)
        }
    } catch (_: Exception) {
        Color(0xFF888888L)
    }
}
