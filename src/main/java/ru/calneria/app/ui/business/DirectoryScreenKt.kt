/*
 * Holds three fixed composable lambdas for a directory screen with search: a back-arrow icon, a
 * placeholder text and a search icon.
 */
package ru.calneria.app.ui.business

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsDirectoryScreenKt {
    val lambda1: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
    }

    val lambda2: @Composable () -> Unit = {
        Text(text = "Поиск...")
    }

    /**
     * A null content description makes accessibility services treat this icon as decorative, so
     * the placeholder text carries the meaning.
     */
    val lambda3: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Search, contentDescription = null)
    }
}
