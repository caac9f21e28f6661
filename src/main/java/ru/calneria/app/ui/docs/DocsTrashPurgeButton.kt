/*
 * Confirm button for deleting one trash item: it is enabled when the trimmed typed text matches
 * the pending item's title, and a click purges that item by id in the current scope, then clears
 * the pending item.
 */
package ru.calneria.app.ui.docs

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Confirm button for purging a single trash item; enabled once its title is typed. */
internal class DocsTrashPurgeButton(
    private val vm: DocsViewModel,
    private val purgeOneConfirm: MutableState<String>,
    private val purgeOne: MutableState<TrashItem?>,
    private val scope: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // A pending item must be set while this button is composed, because the !! throws if it is
        // null.
        val enabled = confirmTextValue(purgeOneConfirm).trim() == purgeOneValue(purgeOne)!!.title
        TextButton(
            onClick = {
                if (confirmTextValue(purgeOneConfirm).trim() == purgeOneValue(purgeOne)!!.title) {
                    vm.trashPurge(purgeOneValue(purgeOne)!!.id, scopeValue(scope))
                    setPurgeOne(purgeOne, null)
                }
            },
            enabled = enabled,
            content = ComposableSingletonsDocsTrashScreen.lambda6,
        )
    }
}
