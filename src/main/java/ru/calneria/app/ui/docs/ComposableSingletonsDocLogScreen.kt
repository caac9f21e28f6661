/*
 * Keeps fixed composable lambdas as fields of one object, so each is built once and the same
 * instance can go to a content slot on every recomposition. They hold a back icon, a
 * delete-forever icon, a centred prompt asking whether to clear the whole log, a clear label typed
 * for a row, and a complete cancel text button.
 */
package ru.calneria.app.ui.docs

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

object ComposableSingletonsDocLogScreen {

    internal val `lambda-1`: @Composable () -> Unit = @Composable {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
    }

    internal val `lambda-2`: @Composable () -> Unit = @Composable {
        Icon(Icons.Default.DeleteForever, contentDescription = "Очистить")
    }

    /**
     * Fills the available space and insets it by 32 dp so the centred title stays clear of the
     * edges; TextAlign.Center keeps wrapped lines centred as well.
     */
    internal val `lambda-3`: @Composable () -> Unit = @Composable {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(32.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "Очистить весь журнал?",
                style = MaterialTheme.typography.titleLarge,
                textAlign = TextAlign.Center,
            )
        }
    }

    /**
     * Uses a RowScope receiver, the content shape that Material3 buttons expect, unlike the plain
     * () -> Unit fields here.
     */
    internal val `lambda-4`: @Composable RowScope.() -> Unit = @Composable {
        Text("Очистить")
    }

    internal val `lambda-5`: @Composable () -> Unit = @Composable {
        TextButton(onClick = {}) {
            Text("Отмена", color = MaterialTheme.colorScheme.primary)
        }
    }
}
