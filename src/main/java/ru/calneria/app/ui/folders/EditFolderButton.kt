/*
 * Renders a lazy list item with a full-width padded box. A button is centered in the box, and
 * tapping it opens the folder editor through onEdit without an id.
 */
package ru.calneria.app.ui.folders

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.calneria.app.R

// ---------- кнопка «Создать папку» ----------
@Composable
fun LazyItemScope.EditFolderButton(onEdit: (id: String?) -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        contentAlignment = Alignment.Center
    ) {
        // A null id is how this button asks for a new folder, whereas EditFolderAction passes an
        // existing folder's id.
        Button(onClick = { onEdit(null) }) {
            Text(stringResource(R.string.create_folder))
        }
    }
}
