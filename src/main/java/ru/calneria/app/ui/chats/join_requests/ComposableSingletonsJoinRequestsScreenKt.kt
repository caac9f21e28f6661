/*
 * Holds nine shared composable lambdas that are created once with the object and reused on every
 * composition, since none of them captures state. The ones with a RowScope receiver fit
 * row-content slots such as Material 3 button content, and the rest fit plain icon, title or body
 * slots. Colors and typography come from MaterialTheme when a lambda runs, so they follow the
 * active theme.
 */
package ru.calneria.app.ui.chats.join_requests

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsJoinRequestsScreenKt {
    /**
     * The back arrow comes from the auto-mirrored set, so it flips direction in right-to-left
     * layouts, and accessibility services read its description aloud.
     */
    internal val lambda_1: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "\u041d\u0430\u0437\u0430\u0434")
    }

    internal val lambda_2: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u041e\u0434\u043e\u0431\u0440\u0438\u0442\u044c"
        )
    }

    /**
     * Only this label takes the theme's error color, which sets it apart from the sibling labels;
     * those leave the color unset.
     */
    internal val lambda_3: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u041e\u0442\u043a\u043b\u043e\u043d\u0438\u0442\u044c",
            color = MaterialTheme.colorScheme.error
        )
    }

    internal val lambda_4: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c"
        )
    }

    internal val lambda_5: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u041e\u0442\u043c\u0435\u043d\u0430"
        )
    }

    internal val lambda_6: @Composable () -> Unit = {
        Text(
            text = "\u041f\u0435\u0440\u0441\u043e\u043d\u0430\u043b\u044c\u043d\u0430\u044f \u0441\u0441\u044b\u043b\u043a\u0430"
        )
    }

    internal val lambda_7: @Composable () -> Unit = {
        Text(
            text = "\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044e \u043f\u0435\u0440\u0441\u043e\u043d\u0430\u043b\u044c\u043d\u0443\u044e \u0441\u0441\u044b\u043b\u043a\u0443? \u041e\u043d\u0430 \u0431\u0435\u0441\u0441\u043f\u043e\u0440\u043d\u043e \u0435\u0433\u043e \u0432\u043f\u0443\u0441\u0442\u0438\u0442 \u0438 \u043e\u0431\u043e\u0439\u0434\u0451\u0442 7-\u0434\u043d\u0435\u0432\u043d\u044b\u0439 \u043a\u0443\u043b\u0434\u0430\u0443\u043d."
        )
    }

    /**
     * The icon and text sit side by side in the RowScope. The 16 dp icon has a null description,
     * so accessibility reads only the label, and the 4 dp spacer keeps the two apart. The label
     * string is the same as in lambda_6.
     */
    internal val lambda_8: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Link,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            text = "\u041f\u0435\u0440\u0441\u043e\u043d\u0430\u043b\u044c\u043d\u0430\u044f \u0441\u0441\u044b\u043b\u043a\u0430",
            style = MaterialTheme.typography.labelMedium
        )
    }

    /**
     * This uses the same 16 dp icon, 4 dp gap and labelMedium layout as lambda_8, with the Person
     * icon and its own label.
     */
    internal val lambda_9: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Person,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            text = "\u041f\u0440\u043e\u0444\u0438\u043b\u044c",
            style = MaterialTheme.typography.labelMedium
        )
    }
}
