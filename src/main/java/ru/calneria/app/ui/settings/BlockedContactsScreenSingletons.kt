/*
 * Holds three fixed composables for the blocked-contacts screen: a title, a back-arrow icon with a
 * spoken description, and a label for the unblock button.
 */
package ru.calneria.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val blockedContactsTitle =
    @Composable {
        Text("Заблокированные контакты")
    }

internal val blockedContactsBackIcon =
    @Composable {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад")
    }

/**
 * The RowScope receiver lets this lambda go where a row content lambda is expected, such as a
 * Material button's content.
 */
internal val unblockButtonText: @Composable RowScope.() -> Unit =
    {
        Text("Разблокировать")
    }
