/*
 * A no-argument action that calls the view model's unfreeze with its item's pairedChatId. Each
 * call passes a fresh result handler, which reports the outcome through the given scope and
 * snackbar host.
 */
package ru.calneria.app.ui.chats.paired

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import ru.calneria.app.data.api.PairedDto

internal class UnfreezeAction(
    private val vm: PairedBundleViewModel,
    private val p: PairedDto,
    private val scope: CoroutineScope,
    private val snackbarHost: SnackbarHostState,
) : () -> Unit {
    override fun invoke() {
        vm.unfreeze(p.pairedChatId, UnfreezeResultHandler(scope, snackbarHost))
    }
}
