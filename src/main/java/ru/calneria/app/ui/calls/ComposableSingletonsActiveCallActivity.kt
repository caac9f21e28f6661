/*
 * Holds two fixed composable lambdas that draw white Material icons for call controls. One opens
 * something and keeps the default icon size. The other is an end-call icon sized for content that
 * takes a RowScope receiver.
 */
package ru.calneria.app.ui.calls

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Each lambda is created once and reused. None captures state, so nothing here recomposes on its
 * own.
 */
object ComposableSingletonsActiveCallActivity {
    /**
     * No modifier is passed, so the icon keeps Icon's default size. Its description is what
     * accessibility services announce.
     */
    internal var lambda_1: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Filled.OpenInNew,
            contentDescription = "Открыть Василису",
            tint = Color.White
        )
    }

    /**
     * The RowScope receiver lets this lambda fill a Row content slot, but the lambda uses none of
     * its members.
     */
    internal var lambda_2: @Composable RowScope.() -> Unit = @Composable {
        Icon(
            imageVector = Icons.Filled.CallEnd,
            contentDescription = "Завершить",
            modifier = Modifier.size(34.dp),
            tint = Color.White
        )
    }
}
