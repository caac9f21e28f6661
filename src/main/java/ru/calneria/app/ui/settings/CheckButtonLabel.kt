/*
 * Renders the content of the update-check button inside a Row. While the shared checking flag is
 * true it shows a small spinner, a gap and a busy caption; otherwise it shows only the idle
 * caption. The flag is read during composition, so when the check coroutine writes to it, the
 * label recomposes.
 */
package ru.calneria.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// ─────────────────────────────────────────────
//  Вспомогательные composable
// ─────────────────────────────────────────────

// Содержимое кнопки проверки: индикатор во время проверки и подпись
internal class CheckButtonLabel(
    private val checking: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // Both reads of checking.value subscribe this composition to the same state, so the
        // spinner and the caption always switch together.
        if (checking.value) {
            CircularProgressIndicator(
                modifier    = Modifier.size(18.dp),
                color       = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp,
            )
            // The 8.dp gap exists only alongside the 18.dp spinner, keeping the idle caption
            // unpadded.
            Spacer(Modifier.size(8.dp))
        }
        Text(if (checking.value) "Проверяем…" else "Проверить обновления")
    }
}
