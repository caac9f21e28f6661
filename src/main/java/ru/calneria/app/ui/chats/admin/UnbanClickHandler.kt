/*
 * Builds the unban click action: it picks the same name fallback as the card and calls vm.unban
 * with userId, passing any error to UnbanResultHandler.
 */
package ru.calneria.app.ui.chats.admin

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import ru.calneria.app.data.api.BanEntry

internal fun UnbanClickHandler(
    ban: BanEntry,
    vm: SanctionsListViewModel,
    scope: CoroutineScope,
    snackbarHost: SnackbarHostState,
): () -> Unit = {
    val name = ban.displayName ?: ban.userId.take(8)
    val onResult = UnbanResultHandler(scope, snackbarHost, name)
    vm.unban(ban.userId) { err -> onResult(err) }
}
