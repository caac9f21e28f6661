/*
 * Shows a snackbar naming a newly created paired chat, with its name in guillemets, and suspends
 * until it is dismissed.
 */
package ru.calneria.app.ui.chats.paired

import androidx.compose.material3.SnackbarHostState

import ru.calneria.app.data.api.PairedDto

private suspend fun showCreatedSnackbar(snackbarHost: SnackbarHostState, created: PairedDto) {
    snackbarHost.showSnackbar("Парный «${created.name}» создан")
}
