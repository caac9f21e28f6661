/*
 * Holds fixed Compose UI fragments as top-level lambda values, so callers can pass the same
 * instance into a slot parameter instead of creating a new lambda on each recomposition. The
 * receiver type decides where each fragment fits: RowScope values go into row-scoped content
 * slots, LazyItemScope values into lazy list items, and plain ones into label or icon slots. None
 * of them takes parameters or reads state, so each one always renders the same text, icon and
 * spacing.
 */
package ru.calneria.app.ui.chats.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Adds a 40.dp gap as a lazy list item so that the last entries can scroll clear of the bottom
 * edge.
 */
internal val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(40.dp))
}

internal val editButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Изменить")
}

internal val chatTitleLabel: @Composable () -> Unit = { Text("Название чата") }

internal val descriptionLabel: @Composable () -> Unit = { Text("Описание (до 1000)") }

internal val saveButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Сохранить")
}

internal val domainsLabel: @Composable () -> Unit = { Text("Домены через перенос строки") }

internal val saveDomainsButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Сохранить домены")
}

/**
 * Draws the same 40.dp gap as bottomSpacerItem, but it is a separate object, so the two are not
 * equal by reference.
 */
internal val bottomSpacerItem2: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(40.dp))
}

/**
 * The icon has a null contentDescription because the text next to it already labels the button for
 * accessibility; an 18.dp icon and a 6.dp gap come before the text.
 */
internal val createRoleButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Default.Add,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    Spacer(Modifier.width(6.dp))
    Text("Создать роль")
}

internal val openFullScreenButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Открыть полный экран")
}

/**
 * Unlike the Add icons, this icon stands alone with no text, so its contentDescription is what
 * accessibility services read out.
 */
internal val settingsIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Settings,
        contentDescription = "Настройки",
    )
}

/**
 * Uses the same icon, gap and text layout as createRoleButtonContent, with different text.
 */
internal val attachPairButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Default.Add,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    Spacer(Modifier.width(6.dp))
    Text("Прицепить парный")
}

internal val openBansButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Открыть список банов")
}

internal val openMutesButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Открыть список мутов")
}

internal val openFullLogButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Открыть полный лог")
}

internal val transferOwnershipButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Передать владение")
}

/**
 * The 14-day figure exists only in this text; nothing in this file enforces it.
 */
internal val leaveChatButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Покинуть чат (14 дней)")
}
