/*
 * Small building blocks for the folder editors: wrappers over Material text, icon buttons and
 * icons, the name and icon inputs, and two LazyItemScope adapters that build a row or save item
 * and invoke it in the caller's item scope. The inputs keep no state of their own. Each writes
 * straight into the MutableState or SnapshotStateList it is handed, and the same holders are
 * passed on to the save item.
 */
package ru.calneria.app.ui.folders

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import kotlinx.coroutines.CoroutineScope

// Мелкие части редакторов папок (FolderEditorScreen и списочный FolderEditorListContent).

@Composable
internal fun SafeText(text: String, style: TextStyle = LocalTextStyle.current) {
    Text(text, style = style)
}

@Composable
internal fun SafeIcon(onClick: () -> Unit, content: @Composable () -> Unit) {
    IconButton(onClick = onClick, content = content)
}

@Composable
internal fun IconBack(@StringRes description: Int) {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(description))
}

@Composable
internal fun IconRemove(@StringRes description: Int) {
    Icon(Icons.Default.Close, contentDescription = stringResource(description))
}

@Composable
internal fun NameField(name: MutableState<String>) {
    // Each keystroke replaces name.value, so the caller's holder has the text exactly as typed,
    // untrimmed.
    OutlinedTextField(
        value = name.value,
        onValueChange = { name.value = it },
        label = { SafeText("Имя папки") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
internal fun IconField(icon: MutableState<String>) {
    SectionHeader("Иконка")
    // Picking an icon only stores its value in the caller's holder; nothing is saved here.
    IconPicker(selected = icon.value, onPick = { icon.value = it })
}

@Composable
internal fun CardTitle(text: String) {
    SectionHeader(text)
}

/** Строковые ресурсы по имени. */
internal object Res {
    @Composable
    fun getString(name: String): String {
        val context = LocalContext.current
        // getIdentifier looks the string up by name at runtime and yields 0 when no resource of
        // that name exists.
        val id = context.resources.getIdentifier(name, "string", context.packageName)
        // A missing resource falls back to the key itself, so getString("folder_include") shows
        // the literal folder_include instead of failing.
        return if (id != 0) stringResource(id) else name
    }
}

@Composable
internal fun LazyItemScope.TypeOptionItem(options: List<Pair<String, String>>, types: SnapshotStateList<String>, index: Int) {
    // A new FolderEditorIncludeRow is built on each recomposition for the given list and then
    // invoked for this one index.
    with(FolderEditorIncludeRow(options, types)) { invoke(index) }
}

@Composable
internal fun LazyItemScope.ActionButtons(
    scope: CoroutineScope,
    includeTypes: SnapshotStateList<String>,
    includeChats: SnapshotStateList<String>,
    excludeTypes: SnapshotStateList<String>,
    excludeChats: SnapshotStateList<String>,
    onBack: () -> Unit,
    folderId: String?,
    name: MutableState<String>,
    icon: MutableState<String>,
) {
    // All holders are passed through unchanged, so the save item works on the same state the
    // fields above edit.
    with(FolderEditorSaveItem(scope, includeTypes, includeChats, excludeTypes, excludeChats, onBack, folderId, name, icon)) {
        invoke()
    }
}
