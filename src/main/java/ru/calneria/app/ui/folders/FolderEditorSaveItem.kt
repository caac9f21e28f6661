/*
 * Draws a full-width, centered button that saves the folder editor's state, with a label chosen
 * from folderId. Each click launches a coroutine in the given scope. That coroutine builds a
 * FolderSaver from the four type and chat lists, folderId, name, icon and onBack, then calls
 * save().
 */
package ru.calneria.app.ui.folders

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FolderEditorSaveItem(
    private val scope: CoroutineScope,
    private val includeTypes: SnapshotStateList<String>,
    private val includeChats: SnapshotStateList<String>,
    private val excludeTypes: SnapshotStateList<String>,
    private val excludeChats: SnapshotStateList<String>,
    private val onBack: () -> Unit,
    private val folderId: String?,
    private val name: MutableState<String>,
    private val icon: MutableState<String>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                Button(
                    onClick = {
                        scope.launch {
                            FolderSaver(
                                includeTypes,
                                includeChats,
                                excludeTypes,
                                excludeChats,
                                onBack,
                                folderId,
                                name,
                                icon
                            ).save()
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // with makes the label object the receiver, so its Content composable draws
                    // inside the button.
                    with(FolderButtonLabel(folderId)) { Content() }
                }
            }
        }
}
