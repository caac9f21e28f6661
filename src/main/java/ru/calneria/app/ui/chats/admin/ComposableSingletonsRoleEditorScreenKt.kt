/*
 * Collects the static labels, icons and one info banner of the role editor as reusable composable
 * lambdas, kept in fields of a single object. Most entries emit one Text or Icon. The banner entry
 * wraps the explanatory-text entry in a styled Surface and can be passed as a lazy list item.
 * Theme colors and typography are read each time a lambda runs, so they follow the current
 * MaterialTheme rather than being fixed here.
 */
package ru.calneria.app.ui.chats.admin

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsRoleEditorScreenKt {
    @JvmField
    internal var lambda1: @Composable (() -> Unit) = @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Назад",
        )
    }

    @JvmField
    internal var lambda2: @Composable (() -> Unit) = @Composable {
        Icon(
            imageVector = Icons.Default.Save,
            contentDescription = "Сохранить",
        )
    }

    @JvmField
    internal var lambda3: @Composable (() -> Unit) = @Composable {
        Text(text = "Общее")
    }

    @JvmField
    internal var lambda4: @Composable (() -> Unit) = @Composable {
        Text(text = "Права")
    }

    @JvmField
    internal var lambda5: @Composable (() -> Unit) = @Composable {
        // The 12 dp padding sits on the text itself, so it becomes the inner margin of the Surface
        // that lambda6 wraps around it.
        Text(
            text = "Базовая роль — название и оформление редактировать нельзя. Можно менять только список прав.",
            modifier = Modifier.padding(12.dp),
            style = MaterialTheme.typography.bodySmall,
        )
    }

    @JvmField
    internal var lambda6: @Composable (LazyItemScope.() -> Unit) = @Composable {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            color = MaterialTheme.colorScheme.surfaceVariant,
            content = ComposableSingletonsRoleEditorScreenKt.lambda5,
        )
    }

    @JvmField
    internal var lambda7: @Composable (() -> Unit) = @Composable {
        Text(text = "Название роли")
    }

    @JvmField
    internal var lambda8: @Composable (() -> Unit) = @Composable {
        Text(text = "Подпись (необязательно)")
    }

    @JvmField
    internal var lambda9: @Composable (() -> Unit) = @Composable {
        // The hint spells out the expected custom color format: a hash sign followed by six hex
        // digits, two each for red, green and blue.
        Text(text = "Свой HEX (#RRGGBB)")
    }

    @JvmField
    internal var lambda10: @Composable (() -> Unit) = @Composable {
        Text(text = "Эмодзи (необязательно)")
    }

    @JvmField
    internal var lambda11: @Composable (() -> Unit) = @Composable {
        Text(text = "1 эмодзи рисуется на бейдже роли")
    }

    @JvmField
    internal var lambda12: @Composable (() -> Unit) = @Composable {
        Text(text = "Поиск права…")
    }

    @JvmField
    internal var lambda13: @Composable (() -> Unit) = @Composable {
        // A null description marks this icon as decorative, so screen readers skip it.
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = null,
        )
    }
}
