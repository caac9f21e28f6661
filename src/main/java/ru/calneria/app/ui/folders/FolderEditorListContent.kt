/*
 * Lays out the folder editor as one scrolling column: name and icon fields, an include block, an
 * exclude block, then the action buttons. All editor state lives in the holders passed to the
 * constructor, so each row composable reads and writes the same instances the caller keeps. One
 * list of type options drives both blocks, and each block is bound to its own selection list.
 */
package ru.calneria.app.ui.folders

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import ru.calneria.app.data.api.ChatItem

/**
 * Implements a composable function of PaddingValues, so an instance can be passed wherever such a
 * content lambda is expected.
 */
internal class FolderEditorListContent(private val typeOptions: List<Pair<String, String>>, private val name: MutableState<String>, private val icon: MutableState<String>, private val includeTypes: SnapshotStateList<String>, private val includeChats: SnapshotStateList<String>, private val allChats: MutableState<List<ChatItem>>, private val pickerFor: MutableState<String?>, private val excludeTypes: SnapshotStateList<String>, private val excludeChats: SnapshotStateList<String>, private val scope: CoroutineScope, private val onBack: () -> Unit, private val folderId: String?) :
    @Composable (PaddingValues) -> Unit {

    @Composable
    override operator fun invoke(padding: PaddingValues) {
        // The caller's padding is applied first and a fixed 16 dp inset after it, so the content
        // sits inside the caller's insets and also keeps its own margin.
        LazyColumn(modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .padding(16.dp)) {
            item {
                NameField(name)
            }
            item {
                IconField(icon)
            }
            item {
                CardTitle(Res.getString("folder_include"))
            }
            // Emits one row per type option. For example, three options give rows 0 to 2, each
            // bound to includeTypes. ItemsKeyNull returns null, so every row gets the same null
            // content type.
            items(typeOptions.size, contentType = { index: Int -> ItemsKeyNull(typeOptions[index]) }) { item: Int ->
                TypeOptionItem(typeOptions, includeTypes, item)
            }
            // The include and exclude sections share allChats and pickerFor but keep separate chat
            // selection lists.
            item {
                IncludeChatsSection(includeChats, allChats, pickerFor)
            }
            item {
                CardTitle(Res.getString("folder_exclude"))
            }
            // Uses the same options as the include block, but binds each row to excludeTypes.
            items(typeOptions.size, contentType = { index: Int -> ItemsKeyNull(typeOptions[index]) }) { item: Int ->
                TypeOptionItem(typeOptions, excludeTypes, item)
            }
            item {
                ExcludeChatsSection(excludeChats, allChats, pickerFor)
            }
            // ActionButtons receives every selection list plus name, icon and folderId. It is the
            // only row given scope and onBack.
            item {
                ActionButtons(scope, includeTypes, includeChats, excludeTypes, excludeChats, onBack, folderId, name, icon)
            }
        }
    }
}
