/*
 * Renders a settings button for the battery hint: a click marks the hint as shown and hides it
 * through the shared state, then asks OemAutoStart to open the battery-optimization exemption
 * request.
 */
package ru.calneria.app.navigation

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import ru.calneria.app.push.PushManager
import ru.calneria.app.ui.theme.Blue
import ru.calneria.app.util.OemAutoStart

class BatteryHintOpenSettingsButton(private val context: Context, private val showBatteryHint: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = {
            PushManager.markBatteryHintShown(context)
            showBatteryHint.value = false
            try { OemAutoStart.requestIgnoreBatteryOptimizations(context) } catch (e: Exception) {}
        }) { Text("Открыть настройки", fontSize = 13.sp, color = Blue) }
    }
}
