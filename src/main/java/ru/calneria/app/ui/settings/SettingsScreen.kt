/*
 * Builds the settings menu as a scrolling list of identical navigation rows, followed by a logout
 * entry that asks for confirmation first. Each row only forwards a tap to a callback supplied by
 * the caller, so what happens next is decided outside this code. SettingsScreen holds the only
 * local state, a flag that shows the logout dialog. Every other row is stateless and drawn through
 * SettingsNavItem, which keeps layout, colours and touch area the same for all entries.
 * SettingsStubScreen stands apart from the menu: it shows a given title, a back button wired to
 * onBack and a fixed centred message.
 */
package ru.calneria.app.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Help
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Newspaper
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Update
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Renders the menu. Only onLogout is required; every other callback defaults to an empty lambda,
 * so a row whose callback is not passed still ripples on tap but does nothing. The callbacks are
 * named parameters, so their declaration order has no effect; the on-screen order comes only from
 * the sequence of item blocks below. To add an entry, add a parameter with a default and a
 * matching item block that calls SettingsNavItem.
 */
@Composable
fun SettingsScreen(
    onLogout: () -> Unit,
    onOpenAccountProfile: () -> Unit = {},
    onOpenCallsAndNotifications: () -> Unit = {},
    onOpenSlowMode: () -> Unit = {},
    onOpenEmailNotifications: () -> Unit = {},
    onOpenVoiceAndCircles: () -> Unit = {},
    onOpenPermissionsList: () -> Unit = {},
    onOpenAppSettings: () -> Unit = {},
    onOpenNetworkAndPermissions: () -> Unit = {},
    onOpenBlockedContacts: () -> Unit = {},
    onOpenContactGroups: () -> Unit = {},
    onOpenContacts: () -> Unit = {},
    onOpenResumes: () -> Unit = {},
    onOpenUpdates: () -> Unit = {},
    onOpenPermissionsHelp: () -> Unit = {},
    onOpenFolders: () -> Unit = {},
    onOpenContentFolders: () -> Unit = {},
    onOpenFavorites: () -> Unit = {},
    onOpenKeyRecovery: () -> Unit = {},
    onOpenInteractions: () -> Unit = {},
    onOpenPaidSubscriptions: () -> Unit = {},
    onOpenSupport: () -> Unit = {},
    onOpenInterests: () -> Unit = {},
    onOpenMyBlogs: () -> Unit = {},
) {
    // This uses remember rather than rememberSaveable, so the flag lives only as long as this
    // composition. If the activity is recreated, for example on rotation, while the dialog is
    // open, the dialog comes back closed. Reading .value in the if-block below makes this function
    // recompose whenever the flag changes.
    val showLogoutDialog = remember { mutableStateOf(false) }
    // Scaffold passes in padding that accounts for the top bar. The LazyColumn applies that
    // padding so its first row is not drawn underneath the bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Настройки") },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                    titleContentColor = MaterialTheme.colorScheme.onSurface,
                ),
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            // Each entry is a separate item, so LazyColumn composes only the rows that are
            // currently visible and disposes rows scrolled off screen.
            item {
                SettingsNavItem(
                    icon = Icons.Default.Person,
                    title = "Данные аккаунта",
                    subtitle = "Профиль, статус, устройства и сессии",
                    onClick = onOpenAccountProfile,
                )
            }
            item {
                SettingsNavItem(
                    icon = Icons.Default.Notifications,
                    title = "Звонки и уведомления",
                    subtitle = "Метод звонков, режим, стикеры в чаты и т.д.",
                    onClick = onOpenCallsAndNotifications,
                )
            }
            item {
                SettingsNavItem(
                    icon = Icons.Default.Email,
                    title = "Уведомления на email",
                    subtitle = "Шаблон уведомлений, инкогнито и т.д.",
                    onClick = onOpenEmailNotifications,
                )
            }
            item {
                SettingsNavItem(
                    icon = Icons.Default.Speed,
                    title = "Медленный режим",
                    subtitle = "Что делать со скоростью, выбор настроек, когда он включается",
                    onClick = onOpenSlowMode,
                )
            }
            item {
                SettingsNavItem(
                    icon = Icons.Default.Mic,
                    title = "Голос и кружки",
                    subtitle = "Записывать слушать голосовые сообщения / кружки",
                    onClick = onOpenVoiceAndCircles,
                )
            }
            item {
                SettingsNavItem(
                    icon = Icons.Default.Favorite,
                    title = "Избранное",
                    subtitle = "Стикеры, анимации, сообщения, файлы",
                    onClick = onOpenFavorites,
                )
            }
            item {
                SettingsNavItem(
                    icon = Icons.Default.Folder,
                    title = "Папки",
                    subtitle = "Добавить / удалить папки, споры закладок",
                    onClick = onOpenFolders,
                )
            }
            item {
                SettingsNavItem(
                    icon = Icons.Default.FolderOpen,
                    title = "Папки в папках",
                    subtitle = "Добавить папку в папку, споры подпапок",
                    onClick = onOpenContentFolders,
                )
            }
            item {
                SettingsNavItem(
                    icon = Icons.Default.Security,
                    title = "Разрешения",
                    subtitle = "Шумы разрешений, входящие / доступ у других пользователей",
                    onClick = onOpenPermissionsList,
                )
            }
            item {
                SettingsNavItem(
                    icon = Icons.Default.Settings,
                    title = "Настройки приложения",
                    subtitle = "Взаимодействия, интересы, символы, языки, темы и др.",
                    onClick = onOpenAppSettings,
                )
            }
            item {
                SettingsNavItem(
                    icon = Icons.Default.Wifi,
                    title = "Сеть и разрешения",
                    subtitle = "Параметры DNS, прокси, VPN, CORS, Голосяль для спамечев.",
                    onClick = onOpenNetworkAndPermissions,
                )
            }
            item {
                SettingsNavItem(
                    icon = Icons.Default.Block,
                    title = "Заблокированные контакты",
                    subtitle = "Заблокированные пользователи",
                    onClick = onOpenBlockedContacts,
                )
            }
            item {
                SettingsNavItem(
                    icon = Icons.Default.Sync,
                    title = "Взаимодействия",
                    subtitle = "Обновить историю звонков/поиска сообщений",
                    onClick = onOpenInteractions,
                )
            }
            item {
                SettingsNavItem(
                    icon = Icons.Default.CreditCard,
                    title = "Платные подписки",
                    subtitle = "Ешки XTR или Stars",
                    onClick = onOpenPaidSubscriptions,
                )
            }
            item {
                SettingsNavItem(
                    icon = Icons.Default.ChatBubble,
                    title = "Собеседники",
                    subtitle = "Подобрать для пользователей Вам важны",
                    onClick = onOpenInterests,
                )
            }
            item {
                SettingsNavItem(
                    icon = Icons.Default.Newspaper,
                    title = "Мои блоги",
                    subtitle = "Создание и редактирование своих блогов",
                    onClick = onOpenMyBlogs,
                )
            }
            item {
                SettingsNavItem(
                    icon = Icons.Default.Contacts,
                    title = "Контакты",
                    subtitle = "Субъекты, контакты ламп для показа / спамечиков",
                    onClick = onOpenContacts,
                )
            }
            item {
                SettingsNavItem(
                    icon = Icons.Default.Group,
                    title = "Груп контактов",
                    subtitle = "Удалить группу",
                    onClick = onOpenContactGroups,
                )
            }
            // This row reuses the Folder icon from the folders entry, and the key row further down
            // reuses the Security icon from the permissions entry, so an icon alone does not
            // identify a row.
            item {
                SettingsNavItem(
                    icon = Icons.Default.Folder,
                    title = "Резюме",
                    subtitle = "Выбрать резюме по выбранной профессии",
                    onClick = onOpenResumes,
                )
            }
            item {
                SettingsNavItem(
                    icon = Icons.Default.Help,
                    title = "Поддержать Василису!",
                    subtitle = "Сделать разрешение Василисы",
                    onClick = onOpenSupport,
                )
            }
            item {
                SettingsNavItem(
                    icon = Icons.Default.Update,
                    title = "Обновления",
                    subtitle = "Проверить новую версию Василисы",
                    onClick = onOpenUpdates,
                )
            }
            item {
                SettingsNavItem(
                    icon = Icons.Default.Link,
                    title = "Помощь",
                    subtitle = "Адрес старой корсорцы",
                    onClick = onOpenPermissionsHelp,
                )
            }
            item {
                SettingsNavItem(
                    icon = Icons.Default.Security,
                    title = "Восстановление ключей",
                    subtitle = "Экспорт и импорт ключей шифрования, восстановление, владение вами",
                    onClick = onOpenKeyRecovery,
                )
            }
            // A plain label with no click handler, placed between the navigation rows and the
            // logout block. Its text is a literal, so changing what it shows means editing this
            // string.
            item {
                Text(
                    text = "CalneriaApp mode=OSS flavor=full keys=debug",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                )
            }
            // The divider and the logout row share one item. They therefore scroll into and out of
            // view together, and the divider always sits directly above the logout row.
            item {
                HorizontalDivider(
                    modifier = Modifier.padding(vertical = 8.dp),
                    color = MaterialTheme.colorScheme.outline.copy(alpha = 0.2f),
                )
                // This row is built inline rather than through SettingsNavItem because it uses the
                // error tint, has no subtitle or chevron, and its tap only sets the dialog flag.
                // onLogout is reached solely through the dialog's confirm button. As in
                // SettingsNavItem, clickable comes before padding, so the padded area is part of
                // the touch target.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { showLogoutDialog.value = true }
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon uses the same 28 dp size as SettingsNavItem icons. With 16 dp of
                    // row padding and a 16 dp spacer, the label starts 16 + 28 + 16 = 60 dp from
                    // the start edge, lining up with the titles of the rows above.
                    Icon(
                        Icons.Default.Logout,
                        contentDescription = null,
                        modifier = Modifier.size(28.dp),
                        tint = MaterialTheme.colorScheme.error,
                    )
                    Spacer(Modifier.width(16.dp))
                    Text(
                        text = "Выйти",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyLarge,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }
    }
    // The dialog is placed after the Scaffold, outside the list. This way it does not depend on
    // the logout item being composed: LazyColumn may dispose that item when it scrolls away, but
    // this block is evaluated on every recomposition of SettingsScreen.
    if (showLogoutDialog.value) {
        // Tapping outside the dialog or pressing back goes through onDismissRequest, which only
        // clears the flag. On confirm, the flag is cleared before onLogout runs, so the dialog
        // does not stay open if the screen remains after logout.
        AlertDialog(
            onDismissRequest = { showLogoutDialog.value = false },
            confirmButton = {
                TextButton(onClick = {
                    showLogoutDialog.value = false
                    onLogout()
                }) { Text("Выйти") }
            },
            dismissButton = {
                TextButton(onClick = { showLogoutDialog.value = false }) { Text("Отмена") }
            },
            title = { Text("Выйти") },
            text = { Text("Выйти из аккаунта?") },
        )
    }
}

/**
 * Draws one navigation row: a leading icon, a title above a subtitle, and a trailing chevron. It
 * is marked internal, so it is visible to other files in this module. Because clickable precedes
 * padding, the whole row, including the 16 dp horizontal and 14 dp vertical padding, is both the
 * tap target and the ripple bounds.
 */
@Composable
internal fun SettingsNavItem(
    icon: ImageVector,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null contentDescription marks the icon as decorative, so accessibility services
        // announce the title and subtitle texts instead. The trailing chevron is treated the same
        // way.
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.width(16.dp))
        // weight(1f) gives the text column all the width left after the icon, the spacer and the
        // chevron. This pushes the chevron to the trailing edge, and a long title or subtitle
        // wraps inside the column instead of pushing the chevron off screen.
        Column(Modifier.weight(1f)) {
            Text(
                title,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.Medium,
            )
            Text(
                subtitle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The AutoMirrored variant flips in right-to-left layouts, so the arrow still points
        // toward the trailing edge. With no size modifier, it takes Icon's default size, unlike
        // the 28 dp leading icon.
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Simple placeholder screen with a title and a back button.
 */
@Composable
fun SettingsStubScreen(
    title: String,
    onBack: () -> Unit,
) {
    // Unlike the settings screen's bar, this top bar keeps the default TopAppBar colours and adds
    // a navigation icon. onBack is called only from that button; nothing here intercepts the
    // system back gesture.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // A non-null contentDescription is used here because the icon is the
                        // button's only content, so screen readers need a label to announce the
                        // button.
                        Icon(
                            Icons.Default.ArrowBack,
                            contentDescription = "Назад",
                        )
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // The Column centres this message both horizontally and vertically in the space below
            // the top bar. The message is the same whatever title is passed in.
            Text(
                text = "Скоро будет доступно в новом интерфейсе",
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}
