/*
 * Shows a one-line chip for the file held in a shared selection state: an icon picked by its image
 * flag, its name, a size caption from formatFileSize, and a close button that clears that same
 * state.
 */
package ru.calneria.app.ui.chats

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Строка-плашка выбранного файла (имя и размер файла). */
internal class ChatScreenFileRow(
    private val selectedFileState: MutableState<SelectedFile?>,
) : @Composable () -> Unit {
    /**
     * Reads selectedFileState.value with !! three times, so this should be composed only while a
     * file is selected. Reading the state here makes a change to it recompose the chip.
     */
    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Uses the picture icon when isImage is true and the document icon otherwise. The null
            // content description marks it as decorative.
            Icon(
                imageVector = if (selectedFileState.value!!.isImage) Icons.Default.Image else Icons.Default.Description,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.width(8.dp))
            // Weight 1 gives the name column all the width left after the icon, spacer and button.
            // A long name is then cut to one line with an ellipsis instead of pushing the close
            // button off the row.
            Column(Modifier.weight(1f)) {
                Text(
                    text = selectedFileState.value!!.name,
                    style = MaterialTheme.typography.labelMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The size is the length of the in-memory byte array.
                Text(
                    text = formatFileSize(selectedFileState.value!!.bytes.size),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Writing null to the shared state removes the selection for every reader of that
            // state.
            IconButton(
                onClick = { selectedFileState.value = null },
                modifier = Modifier.size(32.dp),
            ) {
                Icon(Icons.Default.Close, contentDescription = "Удалить", modifier = Modifier.size(20.dp))
            }
        }
    }
}

/** Размер файла для подписи: «512 Б», «1.5 КБ», «3.2 МБ». */
internal fun formatFileSize(bytes: Int): String = when {
    // Below 1024 the raw count is shown without decimals, so 512 gives "512 Б".
    bytes < 1024 -> "$bytes Б"
    // With one decimal, 1536 / 1024.0 = 1.5 gives "1.5 КБ". From 1048576 up the value is divided
    // by 1024 twice, so 3355443 gives "3.2 МБ". format uses the default locale, so the decimal
    // separator may be a comma.
    bytes < 1024 * 1024 -> "%.1f КБ".format(bytes / 1024.0)
    else -> "%.1f МБ".format(bytes / (1024.0 * 1024.0))
}
