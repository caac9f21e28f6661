/*
 * Click callback that sets revokeTarget to its device when invoked.
 */
package ru.calneria.app.ui.settings

import androidx.compose.runtime.MutableState

internal class RevokeRequestAction(
    private val device: PushDevice,
    private val revokeTarget: MutableState<PushDevice?>,
) : () -> Unit {
    override fun invoke() {
        // Replaces any device already pending in revokeTarget.
        revokeTarget.value = device
    }
}
