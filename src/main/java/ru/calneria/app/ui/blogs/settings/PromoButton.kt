/*
 * Confirm button of the promo dialog that closes the dialog, sets promoOn at once and asks the
 * view model to enable promo.
 */
package ru.calneria.app.ui.blogs.settings

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PromoButton(
    private val vm: BlogSettingsViewModel,
    private val promoConfirmShown: MutableState<Boolean>,
    private val promoOn: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(
            onClick = {
                promoConfirmShown.value = false
                // Switch on right away and roll back if the request fails.
                promoOn.value = true
                vm.setPromo(true) { ok -> if (!ok) promoOn.value = false }
            },
        ) { Text("Включить") }
    }
}
