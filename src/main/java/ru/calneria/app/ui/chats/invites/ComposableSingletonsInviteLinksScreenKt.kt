/*
 * Keeps the invite-links screen's static Compose pieces as shared lambdas. They cover the title
 * and back icon, a create-link label with a plus icon, revoke-confirmation texts, a personal-link
 * tag, copy and revoke action rows, a close label and the heading for who joined by link. None
 * reads state or parameters, so each one draws the same output wherever it is placed. The revoke
 * pieces take the theme's error color, which marks them as destructive.
 */
package ru.calneria.app.ui.chats.invites

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shared composable lambdas used by the invite links screen.
 */
object ComposableSingletonsInviteLinksScreenKt {
    internal val lambda_1: @Composable (() -> Unit) = @Composable {
        Text("Ссылки-приглашения")
    }
    internal val lambda_2: @Composable (() -> Unit) = @Composable {
        // The auto-mirrored arrow flips in right-to-left layouts; "Back" is what accessibility
        // services announce.
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
    }
    internal val lambda_3: @Composable (() -> Unit) = @Composable {
        Text("Создать ссылку")
    }
    internal val lambda_4: @Composable (() -> Unit) = @Composable {
        // A null contentDescription makes accessibility services treat the plus icon as
        // decorative.
        Icon(imageVector = Icons.Default.Add, contentDescription = null)
    }
    internal val lambda_5: @Composable RowScope.() -> Unit = @Composable {
        // The label reads "Revoke" in the error color; its RowScope receiver matches a button's
        // content slot.
        Text("Отозвать", color = MaterialTheme.colorScheme.error)
    }
    internal val lambda_6: @Composable RowScope.() -> Unit = @Composable {
        Text("Отмена")
    }
    internal val lambda_7: @Composable (() -> Unit) = @Composable {
        Text("Отозвать ссылку?")
    }
    internal val lambda_8: @Composable (() -> Unit) = @Composable {
        Text("Персональная", style = MaterialTheme.typography.labelSmall)
    }
    internal val lambda_9: @Composable RowScope.() -> Unit = @Composable {
        // Copy action: a 16 dp icon, a 4 dp gap, then "Copy" in labelMedium. The icon has no
        // description because the text beside it already names the action.
        Icon(
            modifier = Modifier.size(16.dp),
            imageVector = Icons.Default.ContentCopy,
            contentDescription = null
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text("Копировать", style = MaterialTheme.typography.labelMedium)
    }
    internal val lambda_10: @Composable RowScope.() -> Unit = @Composable {
        // Same layout as lambda_9, but both the icon tint and the text use the error color.
        Icon(
            modifier = Modifier.size(16.dp),
            imageVector = Icons.Default.Block,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.error
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            "Отозвать",
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.labelMedium
        )
    }
    internal val lambda_11: @Composable RowScope.() -> Unit = @Composable {
        // The label reads "Close".
        Text("Закрыть")
    }
    internal val lambda_12: @Composable (() -> Unit) = @Composable {
        // The heading reads "Who joined via the link".
        Text("Кто вошёл по ссылке")
    }
}
