/*
 * Renders a small text button that records the battery hint as shown through PushManager and then
 * hides the hint by setting the shared visibility state to false.
 */
package ru.calneria.app.navigation

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import ru.calneria.app.push.PushManager
import ru.calneria.app.ui.theme.TextTertiary

class BatteryHintDismissButton(private val context: Context, private val showBatteryHint: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        // The hint is marked as shown before the state is cleared, so both happen in a single
        // click.
        TextButton(onClick = {
            PushManager.markBatteryHintShown(context)
            showBatteryHint.value = false
        }) { Text("Не напоминать", fontSize = 12.sp, color = TextTertiary) }
    }
}
