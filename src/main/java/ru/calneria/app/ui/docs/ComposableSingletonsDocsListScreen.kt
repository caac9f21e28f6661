/*
 * Holds three shared composable lambdas, a documents title, a back icon and a trash icon, each
 * kept as one reusable instance.
 */
package ru.calneria.app.ui.docs

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsDocsListScreen {

    internal val `lambda-1`: @Composable () -> Unit = @Composable {
        Text("Документы")
    }

    internal val `lambda-2`: @Composable () -> Unit = @Composable {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
    }

    internal val `lambda-3`: @Composable () -> Unit = @Composable {
        // The Delete glyph is described as the trash, so screen readers announce that label rather
        // than the icon's name.
        Icon(Icons.Default.Delete, contentDescription = "Корзина")
    }
}
