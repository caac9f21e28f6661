/*
 * Dismiss button that only hides the promo confirmation by setting promoConfirmShown to false.
 */
package ru.calneria.app.ui.blogs.settings

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class PromoConfirmDismissButton(
    private val promoConfirmShown: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // remember keeps one click lambda across recompositions rather than allocating a new one.
        TextButton(onClick = remember { { promoConfirmShown.value = false } }) { Text("Понятно") }
    }
}
