/*
 * Holds the fixed Compose content for the create-invite-link dialog as shared values: two button
 * labels, the title, a text-field label, two section headings and two vertical gaps. None of them
 * reads state, so each one renders the same output every time it is called.
 */
package ru.calneria.app.ui.chats.invites

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shared composable lambdas used by the create-invite-link dialog.
 */
object ComposableSingletonsCreateInviteLinkDialogKt {
    /**
     * The RowScope receiver fits slots such as a Material3 button's content; the label reads
     * "Create".
     */
    internal val lambda_1: @Composable RowScope.() -> Unit = @Composable {
        Text("Создать")
    }
    internal val lambda_2: @Composable RowScope.() -> Unit = @Composable {
        Text("Отмена")
    }
    internal val lambda_3: @Composable (() -> Unit) = @Composable {
        Text("Создать ссылку-приглашение")
    }
    /**
     * The label reads "Vanity name (optional)"; it is a plain lambda with no receiver, the shape
     * that title and text-field label slots take.
     */
    internal val lambda_4: @Composable (() -> Unit) = @Composable {
        Text("Vanity-имя (необязательно)")
    }
    /**
     * The LazyItemScope receiver lets this serve as a lazy-list item body: a "Maximum uses"
     * heading, then a 4 dp gap before the next item.
     */
    internal val lambda_5: @Composable LazyItemScope.() -> Unit = @Composable {
        Text("Максимум использований", style = MaterialTheme.typography.bodyMedium)
        Spacer(modifier = Modifier.height(4.dp))
    }
    internal val lambda_6: @Composable (() -> Unit) = @Composable {
        Text("Свой лимит")
    }
    /**
     * A bare 12 dp lazy-list gap; lambda_9 draws the same thing but is a separate value.
     */
    internal val lambda_7: @Composable LazyItemScope.() -> Unit = @Composable {
        Spacer(modifier = Modifier.height(12.dp))
    }
    /**
     * An "Expiry period" heading plus a 4 dp gap, built the same way as lambda_5.
     */
    internal val lambda_8: @Composable LazyItemScope.() -> Unit = @Composable {
        Text("Срок действия", style = MaterialTheme.typography.bodyMedium)
        Spacer(modifier = Modifier.height(4.dp))
    }
    internal val lambda_9: @Composable LazyItemScope.() -> Unit = @Composable {
        Spacer(modifier = Modifier.height(12.dp))
    }
}
