/*
 * Draws the purge-all confirm button: it is enabled only while the typed confirmation text equals
 * a fixed word, and a click purges the trash for the current scope and closes the dialog.
 */
package ru.calneria.app.ui.docs

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Confirm button for purging the whole trash of the current scope. */
internal class DocsTrashPurgeAllButton(
    private val vm: DocsViewModel,
    private val confirm: MutableState<String>,
    private val scope: MutableState<String>,
    private val purgeAllDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = {
                if (confirmValue(confirm) == "ПОДТВЕРЖДАЮ") {
                    vm.trashPurgeAll(scopeValue(scope))
                    setPurgeAllDialog(purgeAllDialog, false)
                }
            },
            enabled = confirmValue(confirm) == "ПОДТВЕРЖДАЮ",
            content = ComposableSingletonsDocsTrashScreen.lambda9,
        )
    }
}
