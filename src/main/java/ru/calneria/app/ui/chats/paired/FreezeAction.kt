/*
 * A no-argument action that, when run, only stores its item in the shared confirm-freeze state.
 */
package ru.calneria.app.ui.chats.paired

import androidx.compose.runtime.MutableState
import ru.calneria.app.data.api.PairedDto

internal class FreezeAction(
    private val p: PairedDto,
    private val confirmFreezeState: MutableState<PairedDto?>,
) : () -> Unit {
    override fun invoke() {
        confirmFreezeState.value = p
    }
}
