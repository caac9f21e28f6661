/*
 * Manages a chat's invite links on one Compose screen. A per-chat InviteLinksViewModel supplies
 * links, loading and error flows, and from these the screen renders a spinner, an empty state or a
 * list of InviteRow entries. Row buttons only copy a URL or set local state (pendingUses,
 * pendingRevoke). The dialogs opened by that state call the view model's create, revoke and
 * loadUses, and report results through one shared snackbar. statusOf, buildInviteUrl and
 * formatExpires are pure helpers shared by rows and dialogs, so the status label, the copied URL
 * and the dialog text stay consistent.
 */
package ru.calneria.app.ui.chats.invites

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.PeopleAlt
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import ru.calneria.app.data.api.InviteLinkDto
import ru.calneria.app.data.api.InviteUseEntry

/**
 * Управление инвайт-ссылками чата: список активных/истёкших/отозванных,
 * создание, копирование URL, отзыв, просмотр «кто вошёл».
 */

private const val INVITE_BASE_URL = "https://invite.example/i/"

/** Строит canonical URL ссылки. */
fun buildInviteUrl(link: InviteLinkDto): String {
    // A non-empty vanity name wins and gets an "@" prefix, so vanityName "team" yields the base
    // plus "@team". A null or empty vanity falls back to the raw token.
    val tail = link.vanityName?.takeIf { it.isNotEmpty() }?.let { "@$it" } ?: link.token
    return "$INVITE_BASE_URL$tail"
}

/**
 * Checks run in priority order. A revoked link reads Revoked even if it is also past its expiry or
 * used up, and an expired link reads Expired before its use count is looked at.
 */
fun statusOf(link: InviteLinkDto): LinkStatus {
    if (link.revokedAt != null) return LinkStatus.Revoked
    // Expiry is compared with the device clock at call time, so the status only changes when the
    // caller recomposes.
    if (link.expiresAt != null &&
        parseIsoToEpochMs(link.expiresAt) < System.currentTimeMillis()
    ) {
        return LinkStatus.Expired
    }
    // The limit counts as reached once usesCount equals or passes it: maxUses 10 with 10 uses is
    // Exhausted. maxUses 0 is Exhausted from the start, and a null limit never exhausts.
    if (link.maxUses != null && link.usesCount >= link.maxUses) return LinkStatus.Exhausted
    return LinkStatus.Active
}

/**
 * Any unparseable timestamp maps to Long.MAX_VALUE, so statusOf treats a malformed expiresAt as
 * never expiring instead of failing.
 */
private fun parseIsoToEpochMs(iso: String): Long = try {
    OffsetDateTime.parse(iso).toInstant().toEpochMilli()
} catch (_: Exception) { Long.MAX_VALUE }

/**
 * Used both for link expiry and for join times in the uses dialog. A string that OffsetDateTime
 * cannot parse is shown unchanged instead of throwing.
 */
fun formatExpires(iso: String?): String {
    // Null and empty both mean no expiry and get the no-deadline label.
    if (iso.isNullOrEmpty()) return "Без срока"
    return try {
        val odt = OffsetDateTime.parse(iso)
        // The instant is converted to the device zone before formatting, so the user sees local
        // time whatever offset the string carries.
        odt.atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime().format(
            DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"),
        )
    } catch (_: Exception) { iso }
}

/**
 * Entry point for one chat. chatPrivacyMode may arrive as an empty string, in which case the
 * screen fetches the mode itself before handing it to the create dialog.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InviteLinksScreen(
    chatId: String,
    chatPrivacyMode: String,
    onBack: () -> Unit,
) {
    // Дозагружаем privacy_mode, если его не пробросили.
    var privacyResolved by remember(chatId, chatPrivacyMode) { mutableStateOf(chatPrivacyMode) }
    // Fetches only when no mode was passed in. A failed fetch, or a missing or non-primitive
    // privacy_mode, leaves privacyResolved empty. Because that state is remembered with the same
    // keys, a new chatId or mode resets it before this effect runs again.
    LaunchedEffect(chatId, chatPrivacyMode) {
        if (chatPrivacyMode.isEmpty()) {
            try {
                val info = withContext(Dispatchers.IO) { loadChatInfo(chatId) }
                privacyResolved = (info["privacy_mode"] as? JsonPrimitive)?.contentOrNull ?: ""
            } catch (_: Exception) { /* оставляем пустое */ }
        }
    }
    // The key includes chatId, so each chat gets its own view model instance in the current store,
    // and the factory passes that chatId to the constructor. Without the key, a second chat opened
    // in the same store would reuse the first chat's instance.
    val vm: InviteLinksViewModel = viewModel(
        key = "invite-links:$chatId",
        factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(
                modelClass: Class<T>,
            ): T = InviteLinksViewModel(chatId) as T
        },
    )
    val links by vm.links.collectAsState()
    val loading by vm.loading.collectAsState()
    val error by vm.error.collectAsState()
    val ctx = LocalContext.current
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    var showCreate by remember { mutableStateOf(false) }
    var pendingRevoke by remember { mutableStateOf<InviteLinkDto?>(null) }
    var pendingUses by remember { mutableStateOf<InviteLinkDto?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Инвайт-ссылки") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Назад")
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = { showCreate = true },
                text = { Text("Создать") },
                icon = { Icon(Icons.Default.Add, contentDescription = null) },
            )
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // The spinner shows only while loading with nothing to display, so a reload keeps an
            // existing list on screen. An error with no links appears above the empty-state text;
            // with links, it is appended as the last list item.
            when {
                loading && links.isEmpty() -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                links.isEmpty() -> {
                    Column(Modifier.align(Alignment.Center).padding(16.dp)) {
                        error?.let { err ->
                            Text(err, color = MaterialTheme.colorScheme.error)
                            Spacer(Modifier.height(8.dp))
                        }
                        Text(
                            "У этого чата пока нет инвайт-ссылок.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "Создай ссылку, чтобы пригласить людей.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                else -> {
                    // The large bottom padding lets the last row scroll clear of the floating
                    // Create button.
                    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp, top = 4.dp, end = 16.dp, bottom = 96.dp)) {
                        // linkId is the item key, so it must be unique across links, because
                        // LazyColumn throws on duplicate keys.
                        items(links, key = { it.linkId }) { l ->
                            InviteRow(
                                link = l,
                                onCopy = {
                                    copyToClipboard(ctx, buildInviteUrl(l))
                                    scope.launch {
                                        // showSnackbar is a suspend function, so each snackbar is
                                        // launched in the composition's scope instead of being
                                        // called directly from the click handler.
                                        snackbar.showSnackbar("Скопировано", duration = SnackbarDuration.Short)
                                    }
                                },
                                onUses = { pendingUses = l },
                                onRevoke = { pendingRevoke = l },
                            )
                        }
                        error?.let { err ->
                            item {
                                Text(
                                    err,
                                    color = MaterialTheme.colorScheme.error,
                                    modifier = Modifier.padding(vertical = 8.dp),
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // On failure the dialog stays open so the user can retry, and the error appears as a long
    // snackbar. Only a non-null created link closes the dialog, and its URL is copied at once. If
    // the callback delivers neither a link nor an error, nothing changes.
    if (showCreate) {
        CreateInviteLinkDialog(
            chatPrivacyMode = privacyResolved,
            onDismiss = { showCreate = false },
            onCreate = { vanity, maxUses, expiresInHours, requiresApproval ->
                vm.create(vanity, maxUses, expiresInHours, requiresApproval) { created, err ->
                    if (err != null) {
                        scope.launch {
                            snackbar.showSnackbar("Не удалось создать: $err", duration = SnackbarDuration.Long)
                        }
                    } else if (created != null) {
                        showCreate = false
                        copyToClipboard(ctx, buildInviteUrl(created))
                        scope.launch {
                            snackbar.showSnackbar(
                                "Ссылка создана и скопирована",
                                duration = SnackbarDuration.Short,
                            )
                        }
                    }
                }
            },
        )
    }

    // pendingRevoke is cleared before revoke is called, so the confirmation closes immediately and
    // the result arrives later only as a snackbar.
    pendingRevoke?.let { l ->
        AlertDialog(
            onDismissRequest = { pendingRevoke = null },
            confirmButton = {
                TextButton(onClick = {
                    pendingRevoke = null
                    vm.revoke(l.linkId) { err ->
                        if (err != null) {
                            scope.launch {
                                snackbar.showSnackbar("Не удалось отозвать: $err", duration = SnackbarDuration.Long)
                            }
                        } else {
                            scope.launch {
                                snackbar.showSnackbar("Ссылка отозвана", duration = SnackbarDuration.Short)
                            }
                        }
                    }
                }) { Text("Отозвать") }
            },
            dismissButton = {
                TextButton(onClick = { pendingRevoke = null }) { Text("Отмена") }
            },
            title = { Text("Отзыв ссылки") },
            text = {
                Column {
                    Text("Уже вошедшие участники останутся в чате. Новых эта ссылка пускать не будет.")
                    Spacer(Modifier.height(8.dp))
                    // Shows the same vanity-or-token label as the row title, so the user can check
                    // which link is being revoked.
                    Text(
                        l.vanityName?.takeIf { it.isNotEmpty() }?.let { "@$it" } ?: l.token,
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            },
        )
    }

    // The uses dialog stays open until dismissed. It receives the view model so it can load its
    // own entries.
    pendingUses?.let { l ->
        InviteUsesDialog(dto = l, vm = vm, onDismiss = { pendingUses = null })
    }
}

/**
 * Holds no state: it derives every label from the link and reports clicks through the three
 * callbacks, leaving dialogs and clipboard work to the caller.
 */
@Composable
internal fun InviteRow(
    link: InviteLinkDto,
    onCopy: () -> Unit,
    onUses: () -> Unit,
    onRevoke: () -> Unit,
) {
    val s = statusOf(link)
    val title = link.vanityName?.takeIf { it.isNotEmpty() }?.let { "@$it" } ?: link.token
    // A missing limit shows as infinity: 3 uses with no limit reads "3 / ∞", and with maxUses 10
    // reads "3 / 10".
    val maxUsesLabel = link.maxUses?.toString() ?: "∞"
    val usesLabel = "${link.usesCount} / $maxUsesLabel"
    val expiresLabel = formatExpires(link.expiresAt)
    val modLabel = if (link.requiresApproval) "С модерацией" else "Авто-вступление"
    // Expired and Exhausted share the muted colour and are told apart only by s.label.
    val statusColor = when (s) {
        LinkStatus.Active -> MaterialTheme.colorScheme.primary
        LinkStatus.Expired -> MaterialTheme.colorScheme.onSurfaceVariant
        LinkStatus.Revoked -> MaterialTheme.colorScheme.error
        LinkStatus.Exhausted -> MaterialTheme.colorScheme.onSurfaceVariant
    }
    Column(Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                title,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
            // The chip's click does nothing; it only marks personal links.
            if (link.isPersonal) {
                AssistChip(onClick = {}, label = { Text("Приоритет") })
            }
            Spacer(Modifier.width(6.dp))
            Text(s.label, color = statusColor, style = MaterialTheme.typography.labelMedium)
        }
        Spacer(Modifier.height(4.dp))
        Row(verticalAlignment = Alignment.Top) {
            Text("Использовано: $usesLabel", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.width(12.dp))
            Text("До: $expiresLabel", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Text(modLabel, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            TextButton(onClick = onCopy) {
                Icon(Icons.Default.ContentCopy, contentDescription = null, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(4.dp))
                Text("Копировать", style = MaterialTheme.typography.labelMedium)
            }
            TextButton(onClick = onUses) {
                Icon(Icons.Default.PeopleAlt, contentDescription = null, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(4.dp))
                Text("Кто вошёл (${link.usesCount})", style = MaterialTheme.typography.labelMedium)
            }
            // Revoke is offered only for Active links, so revoked, expired and used-up links
            // cannot be revoked again from here.
            if (s == LinkStatus.Active) {
                TextButton(onClick = onRevoke) {
                    Text("Отозвать", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelMedium)
                }
            }
        }
    }
}

/**
 * Loads the entries for one link when shown, then lists each user's name, join time and moderation
 * status.
 */
@Composable
private fun InviteUsesDialog(
    dto: InviteLinkDto,
    vm: InviteLinksViewModel,
    onDismiss: () -> Unit,
) {
    // A null value means still loading. uses is a delegated property, so the compiler cannot
    // smart-cast it, which is why the branches below use !!.
    var uses by remember { mutableStateOf<List<InviteUseEntry>?>(null) }
    // Keyed by linkId, so a different link triggers a reload. A null result from loadUses leaves
    // the spinner showing.
    LaunchedEffect(dto.linkId) {
        uses = vm.loadUses(dto.linkId)
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Закрыть") } },
        title = { Text("Кто вошёл по ссылке") },
        text = {
            Column {
                when {
                    uses == null -> CircularProgressIndicator(Modifier.size(24.dp))
                    uses!!.isEmpty() -> Text(
                        "Никто ещё не вошёл по этой ссылке.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    else -> LazyColumn(Modifier.heightIn(max = 320.dp)) {
                        items(uses!!.size) { i ->
                            val u = uses!![i]
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    // Falls back to userId when the user has no nickname.
                                    Text(
                                        u.nickname ?: u.userId,
                                        fontWeight = FontWeight.Medium,
                                    )
                                    // Known statuses add a suffix after the date, e.g. "pending"
                                    // gives " · ждёт модерацию". Any other value adds nothing.
                                    val st = when (u.status) {
                                        "pending" -> " · ждёт модерацию"
                                        "approved" -> " · вступил"
                                        "rejected" -> " · отклонён"
                                        else -> ""
                                    }
                                    // A null usedAt leaves only the status suffix. A present value
                                    // goes through formatExpires, so it shows in local time, or
                                    // verbatim if unparseable.
                                    val dateLabel = u.usedAt?.let { formatExpires(it) } ?: ""
                                    Text(
                                        dateLabel + st,
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        },
    )
}

/**
 * Replaces the primary clip with a plain-text clip labelled "invite"; callers show their own
 * confirmation.
 */
internal fun copyToClipboard(ctx: Context, text: String) {
    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText("invite", text))
}
