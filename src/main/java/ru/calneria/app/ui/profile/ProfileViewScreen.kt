/*
 * Shows another user's profile. When the screen opens, it loads presence, block state and profile
 * data at the same time for the given user id. Each result goes into Compose state, so the screen
 * recomposes as each one arrives. The heading name and the initials come from the loaded profile,
 * or from the name passed in until it arrives, and a bundled drawable is used as the avatar when
 * one matches. The friend and block buttons run their toggles in the composition's coroutine
 * scope, guarded by busy flags, and write the returned state back. ProfileField draws each
 * non-blank profile field as a label over a value.
 */
package ru.calneria.app.ui.profile

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.calneria.app.data.api.PresenceInfo
import ru.calneria.app.data.api.UserProfile
import ru.calneria.app.util.formatLastSeen

/**
 * Просмотр профиля другого пользователя.
 */
@Composable
fun ProfileViewScreen(
    userId: String,
    displayName: String,
    onBack: () -> Unit
) {
    // Each holder is remembered, so its value survives recomposition but is reset if the screen
    // leaves the composition. profile stays null until its load completes, and until then the
    // heading uses the displayName argument.
    var profile by remember { mutableStateOf<UserProfile?>(null) }
    var presence by remember { mutableStateOf<PresenceInfo?>(null) }
    // Starts as true so the spinner shows on the first frame, before the effect has run.
    var isLoading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var isBlocked by remember { mutableStateOf(false) }
    // The busy flags stop a second tap from starting an overlapping toggle. Each is set before its
    // coroutine is launched and cleared after the call returns.
    var isBlockBusy by remember { mutableStateOf(false) }
    // Stays null until the profile data arrives, and while it is null neither the badge nor the
    // friend button is drawn.
    var relationship by remember { mutableStateOf<String?>(null) } // "self", "friend", "contact", "stranger", "request_sent"
    var isFriendBusy by remember { mutableStateOf(false) }
    // This scope is tied to the composable, so toggles launched from click handlers are cancelled
    // if the screen leaves the composition.
    val scope = rememberCoroutineScope()
    // The context is used to look up avatar drawables and is passed to both toggle calls.
    val context = LocalContext.current

    // Keyed on userId: if a different id is passed, the running effect and its pending child loads
    // are cancelled, and all three loads start again.
    LaunchedEffect(userId) {
        isLoading = true
        // The three child coroutines run independently, so presence or block state may appear
        // before or after the profile.
        launch { presence = loadPresence(userId) }
        launch { isBlocked = loadBlockedState(userId) }
        launch {
            val data = loadProfileData(userId, displayName)
            profile = data.profile
            relationship = data.relationship
            error = data.error
            // Only the profile load clears isLoading, so the presence and block loads never affect
            // the spinner.
            isLoading = false
        }
    }

    // Имя и инициалы
    val p = profile
    // Example: firstName "Anna" with lastName null gives "Anna". When both are null the join is
    // empty, so the nickname is used, and then the profile's own displayName.
    val name = if (p != null) {
        listOfNotNull(p.firstName, p.lastName)
            .joinToString(" ")
            .ifEmpty { p.nickname ?: p.displayName }
    } else {
        displayName
    }
    // Takes the first letter of up to two space-separated words, upper-cased. For example, "anna
    // smith lee" gives "AS", and an empty name gives "?".
    val initials = name
        .split(" ")
        .take(2)
        .mapNotNull { it.firstOrNull()?.toString()?.uppercase() }
        .joinToString("")
        .ifEmpty { "?" }

    Scaffold(
        topBar = {
            TopAppBar(
                title   = { profileTitle() },
                navigationIcon = { ProfileBackButton(onBack) },
                colors  = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface
                )
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(24.dp))

            // ── Аватар ──────────────────────────────────────────────────
            val avatarResId = p?.avatarId?.takeIf { it.isNotEmpty() }?.let { id ->
                context.resources.getIdentifier("avatar_$id", "drawable", context.packageName)
            } ?: 0
            // Above, the avatar id selects a bundled drawable named avatar_<id>, so id 7 looks up
            // avatar_7. getIdentifier returns 0 when no such drawable exists, and a null or empty
            // id also gives 0.
            Box(
                modifier = Modifier
                    .size(120.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primaryContainer),
                contentAlignment = Alignment.Center
            ) {
                // Zero means no matching drawable was found, so the initials are drawn in the
                // circle instead.
                if (avatarResId != 0) {
                    Image(
                        painter = painterResource(avatarResId),
                        contentDescription = "Аватар",
                        modifier = Modifier.fillMaxSize().clip(CircleShape),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Text(
                        text = initials,
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.displayMedium
                    )
                }
            }

            Spacer(Modifier.height(20.dp))

            // ── Имя ──────────────────────────────────────────────────────
            Text(
                text = name,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineMedium
            )

            // Никнейм под именем (если есть отдельный firstName)
            if (p?.nickname != null && p.firstName != null) {
                // Drawn only when both nickname and firstName exist. Without a firstName, the
                // nickname may already be the heading.
                Text(
                    text = "@${p.nickname}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            }

            // Собеседник онлайн / был (последний раз)
            presence?.let { pr ->
                val statusLine = when {
                    // Being online takes precedence over any lastSeenAt value.
                    pr.online -> "в сети"
                    // The last-seen time is formatted by formatLastSeen and prefixed with "был(а)
                    // ". If the formatted text is blank, the status line stays empty.
                    !pr.lastSeenAt.isNullOrBlank() -> formatLastSeen(pr.lastSeenAt!!)
                        .takeIf { it.isNotBlank() }?.let { "был(а) $it" } ?: ""
                    else -> ""
                }
                // The spacer is inside the check, so no gap is left when there is no status to
                // show.
                if (statusLine.isNotBlank()) {
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text = statusLine,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            // ── Значок отношения ─────────────────────────────────────────
            relationship?.let { rel ->
                if (rel != "self") {
                    Spacer(Modifier.height(6.dp))
                    // Values with no mapping here, such as "request_sent", get an empty label, so
                    // no badge is drawn.
                    val (icon, label) = when (rel) {
                        "friend"   -> "⭐" to "Друг"
                        "contact"  -> "👥" to "Контакт"
                        "stranger" -> ""   to "Не в контактах"
                        else       -> ""   to ""
                    }
                    if (label.isNotEmpty()) {
                        Surface(
                            shape = MaterialTheme.shapes.small,
                            color = MaterialTheme.colorScheme.secondaryContainer
                        ) {
                            // trim removes the leading space when the icon is empty, as it is for
                            // "stranger".
                            Text(
                                text = "$icon $label".trim(),
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSecondaryContainer
                            )
                        }
                    }
                }
            }

            // ── Загрузка / ошибка ────────────────────────────────────────
            if (isLoading) {
                // Stays on screen until the profile load finishes.
                Spacer(Modifier.height(16.dp))
                CircularProgressIndicator(Modifier.size(24.dp))
            }
            // error comes from the profile load result and is shown alongside whatever profile
            // data that load returned.
            error?.let {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = it,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // ── Дополнительные поля профиля ──────────────────────────────
            if (p != null) {
                // The divider is drawn as soon as a profile is available, even if none of the
                // fields below are non-blank.
                Spacer(Modifier.height(20.dp))
                HorizontalDivider()

                // Each field appears only if it is non-null and non-blank, and always in this
                // fixed order.
                p.about?.takeIf { it.isNotBlank() }?.let { ProfileField("О себе", it) }
                p.phone?.takeIf { it.isNotBlank() }?.let { ProfileField("Телефон", it) }
                p.country?.takeIf { it.isNotBlank() }?.let { ProfileField("Страна", it) }
                p.birthDate?.takeIf { it.isNotBlank() }?.let { ProfileField("Дата рождения", it) }
                p.statusText?.takeIf { it.isNotBlank() }?.let { ProfileField("Статус", it) }
                p.patronymic?.takeIf { it.isNotBlank() }?.let { ProfileField("Отчество", it) }
            }

            Spacer(Modifier.height(24.dp))

            // ── Добавить в друзья / Удалить из друзей ────────────────────
            relationship?.let { rel ->
                if (rel != "self") {
                    // Computed on each recomposition. The click handler passes this value and the
                    // current rel to toggleFriend.
                    val isFriend = rel == "friend"
                    Button(
                        onClick = {
                            if (!isFriendBusy) {
                                // Set synchronously before the launch, so a second tap in the same
                                // frame sees the flag and does nothing.
                                isFriendBusy = true
                                scope.launch {
                                    // The returned relationship replaces the current one, which
                                    // recomposes the badge and the button content.
                                    relationship = toggleFriend(isFriend, userId, rel, context)
                                    isFriendBusy = false
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isFriendBusy
                    ) {
                        // The button content depends on the current relationship value.
                        friendButtonContent(rel)
                    }
                    Spacer(Modifier.height(8.dp))
                }
            }

            // ── Заблокировать ────────────────────────────────────────────
            Button(
                onClick = { if (!isBlockBusy) {
                    isBlockBusy = true
                    scope.launch {
                        // The returned value becomes the new block state, which drives the button
                        // colours and content.
                        isBlocked = toggleBlock(userId, context)
                        isBlockBusy = false
                    }
                }},
                modifier = Modifier.fillMaxWidth(),
                enabled = !isBlockBusy,
                colors = if (!isBlocked) ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.error,
                    contentColor = MaterialTheme.colorScheme.onError
                ) else ButtonDefaults.buttonColors()
            ) {
                // While the user is not blocked, the button uses the error colours; once blocked,
                // it uses the default button colours.
                blockButtonContent(isBlocked)
            }

            Spacer(Modifier.height(32.dp))
        }
    }
}

// ─── Вспомогательные компоненты ──────────────────────────────────────────────

/**
 * Отображает одно поле профиля: метку + значение.
 * Используется в ProfileViewScreen для отображения bio, телефона, страны и т.д.
 */
@Composable
private fun ProfileField(label: String, value: String) {
    // The spacer comes before each field, so consecutive fields are 12 dp apart and the first sits
    // 12 dp below the divider.
    Spacer(Modifier.height(12.dp))
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text  = label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium
        )
        Spacer(Modifier.height(2.dp))
        Text(
            text  = value,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyLarge
        )
    }
}
