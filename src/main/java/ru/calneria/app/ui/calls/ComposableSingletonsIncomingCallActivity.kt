/*
 * Holds one composable lambda, created once, that draws a large cross symbol as text for content
 * taking a RowScope receiver.
 */
package ru.calneria.app.ui.calls

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.unit.sp

@Suppress("UNCHECKED_CAST")
object ComposableSingletonsIncomingCallActivity {
    /**
     * Being in sp, the 28 size scales with the user's font-size setting.
     */
    internal var lambda_1: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 711980950,
        tracked = false
    ) @Composable { _: RowScope ->
        Text(
            text = "✕",
            fontSize = 28.sp
        )
    } as Function3<RowScope, Composer, Int, Unit>
}
