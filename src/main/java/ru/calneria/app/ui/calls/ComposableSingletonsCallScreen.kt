/*
 * Builds nine composable lambdas once. Each is wrapped by composableLambdaInstance with a fixed
 * integer key and tracked set to false, then cast to a plain Function2 or Function3 that takes a
 * Composer and an Int. Four are video quality labels, three are white icons (one camera switch and
 * two CallEnd), and two are text labels taking a RowScope receiver.
 */
package ru.calneria.app.ui.calls

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/**
 * Suppression covers the cast at the end of every field, which cannot be checked at runtime
 * because generic type arguments are erased.
 */
@Suppress("UNCHECKED_CAST")
object ComposableSingletonsCallScreen {
    /**
     * AUTO here and LOW, MEDIUM and HIGH in lambda_2 to lambda_4 carry only their text. No state
     * or callback is attached, so selection is handled wherever these labels are placed.
     */
    internal var lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = 315699365,
        tracked = false
    ) @Composable {
        Text(
            text = "AUTO"
        )
    } as Function2<Composer, Int, Unit>

    internal var lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = -1853764914,
        tracked = false
    ) @Composable {
        Text(
            text = "LOW · 360p"
        )
    } as Function2<Composer, Int, Unit>

    internal var lambda_3: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = 1736342061,
        tracked = false
    ) @Composable {
        Text(
            text = "MEDIUM · 480p"
        )
    } as Function2<Composer, Int, Unit>

    internal var lambda_4: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = 1031481740,
        tracked = false
    ) @Composable {
        Text(
            text = "HIGH · 720p"
        )
    } as Function2<Composer, Int, Unit>

    internal var lambda_5: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = 1297279057,
        tracked = false
    ) @Composable {
        Icon(
            imageVector = Icons.Default.Cameraswitch,
            contentDescription = "Сменить камеру",
            tint = Color.White
        )
    } as Function2<Composer, Int, Unit>

    /**
     * The style is read from MaterialTheme during composition, so the label follows the enclosing
     * theme. The RowScope argument is ignored.
     */
    internal var lambda_6: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -1532580354,
        tracked = false
    ) @Composable { _: RowScope ->
        val labelLarge = MaterialTheme.typography.labelLarge
        Text(
            text = "Поднять",
            fontWeight = FontWeight.Bold,
            style = labelLarge
        )
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * lambda_7 and lambda_8 draw the same CallEnd icon and differ only in their descriptions, so
     * screen readers can tell the two actions apart.
     */
    internal var lambda_7: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = -340560702,
        tracked = false
    ) @Composable {
        Icon(
            imageVector = Icons.Default.CallEnd,
            contentDescription = "Отклонить",
            tint = Color.White
        )
    } as Function2<Composer, Int, Unit>

    internal var lambda_8: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = -654305110,
        tracked = false
    ) @Composable {
        Icon(
            imageVector = Icons.Default.CallEnd,
            contentDescription = "Завершить",
            tint = Color.White
        )
    } as Function2<Composer, Int, Unit>

    /**
     * The color is a packed ARGB Long rather than a theme color, so it stays the same whatever
     * theme is active.
     */
    internal var lambda_9: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -478680610,
        tracked = false
    ) @Composable { _: RowScope ->
        Text(
            text = "Принудительно включить",
            color = Color(4287280376L)
        )
    } as Function3<RowScope, Composer, Int, Unit>
}
