/*
 * Shows one document in a Compose screen, loading it through the view model by id and releasing it
 * when the screen leaves composition. The loaded copy arrives through currentDoc, and its title
 * and body are copied into local state that the text fields edit. Debounced effects then push
 * changes back through saveTitle and saveBody, and saveStatus reports their progress. The user's
 * permission string decides whether the fields are editable and which toolbar actions appear,
 * while sharing, comments and delete confirmation are overlays toggled by local flags.
 */
package ru.calneria.app.ui.docs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Comment
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay

/**
 * One document, opened read-or-edit depending on perms. Plain-text only,
 * single shared field.
 */
@Composable
fun DocViewerScreen(
    docId: String,
    onBack: () -> Unit,
    onOpenVersions: (() -> Unit)? = null,
    onOpenLog: (() -> Unit)? = null,
    model: DocsViewModel = viewModel(),
) {
    // Because cur is a delegated state read, using it inside a running effect returns the latest
    // emitted document, not the one seen when the effect started.
    val cur by model.currentDoc.collectAsState()
    val saveStatus by model.saveStatus.collectAsState()

    // Re-runs openDoc whenever docId changes, while the Unit-keyed dispose below runs closeDoc
    // only once the whole screen leaves composition.
    LaunchedEffect(docId) { model.openDoc(docId) }
    DisposableEffect(Unit) { onDispose { model.closeDoc() } }

    // Local editing buffer — seeded from the server copy, body saves are
    // debounced 1500 ms and also flushed on a 5-minute fallback timer.
    var titleEdit by remember { mutableStateOf("") }
    // Keeps the selection as well as the text, so the comments sheet can be given the current
    // cursor range.
    var bodyValue by remember { mutableStateOf(TextFieldValue("")) }
    // Each flag shows one overlay; remember keeps them across recompositions but not across
    // configuration changes.
    var aclDialogOpen by remember { mutableStateOf(false) }
    var commentsOpen by remember { mutableStateOf(false) }
    var deleteDialogOpen by remember { mutableStateOf(false) }

    // Seed the local buffers whenever a different document is loaded —
    // keyed on the id, NOT on each cur — so saves don't re-seed the editor.
    LaunchedEffect(cur?.id) {
        // Until the first document arrives cur is null and the buffers stay empty.
        val full = cur ?: return@LaunchedEffect
        titleEdit = full.title
        // TextRange(0) places the cursor at the start of the body.
        bodyValue = TextFieldValue(full.body, TextRange(0))
    }

    // Keyed on the text, so each edit cancels the pending wait: edits at 0, 400 and 900 ms give
    // one save at about 2400 ms, and nothing is sent while the text equals the loaded body.
    LaunchedEffect(bodyValue.text) {
        val full = cur ?: return@LaunchedEffect
        if (bodyValue.text == full.body) return@LaunchedEffect
        delay(1500)
        // Compares again after the wait, since cur may have been replaced by a newer copy during
        // the delay.
        if (bodyValue.text != full.body) model.saveBody(bodyValue.text)
    }
    LaunchedEffect(docId) {
        // 5-minute fallback safety timer.
        while (true) {
            // Every 300 000 ms unsaved text is sent even if the debounce never finished; continue
            // keeps the loop alive while no document is loaded.
            delay(300_000)
            val full = cur ?: continue
            if (bodyValue.text != full.body) model.saveBody(bodyValue.text)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    val full = cur
                    if (full != null && (full.myPerm == "edit" || full.myPerm == "manage")) {
                        // Only "edit" or "manage" permission gets an editable title; others see
                        // plain text, or an empty string while loading.
                        OutlinedTextField(
                            value = titleEdit,
                            onValueChange = { titleEdit = it },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(end = 8.dp),
                            singleLine = true,
                        )
                    } else {
                        Text(full?.title ?: "")
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                    }
                },
                actions = {
                    val full = cur ?: return@TopAppBar
                    PermBadge(full.myPerm)
                    IconButton(onClick = { commentsOpen = true }) {
                        Icon(Icons.Default.Comment, contentDescription = "Комментарии")
                    }
                    if (onOpenVersions != null) {
                        IconButton(onClick = onOpenVersions) {
                            Icon(Icons.Default.History, contentDescription = "Версии")
                        }
                    }
                    if (onOpenLog != null) {
                        IconButton(onClick = onOpenLog) {
                            Icon(Icons.Default.Description, contentDescription = "Журнал")
                        }
                    }
                    if (full.myPerm == "manage") {
                        IconButton(onClick = { aclDialogOpen = true }) {
                            Icon(Icons.Default.Share, contentDescription = "Поделиться")
                        }
                        IconButton(onClick = { deleteDialogOpen = true }) {
                            Icon(Icons.Default.Delete, contentDescription = "Удалить")
                        }
                    }
                },
            )
        },
    ) { padding ->
        val full = cur
        // Shows a spinner until the document loads; the return skips the editor and the title-save
        // effect.
        if (full == null) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator() }
            return@Scaffold
        }
        val canEdit = full.myPerm == "edit" || full.myPerm == "manage"
        // Title save, debounced too
        LaunchedEffect(titleEdit) {
            // Blank titles are never saved, and each title change restarts the 800 ms wait, so
            // only the last title typed within that time is sent.
            if (titleEdit.isBlank() || titleEdit == full.title) return@LaunchedEffect
            delay(800)
            if (titleEdit != full.title) model.saveTitle(titleEdit)
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            // With readOnly set the body text cannot change, so the save effects find no
            // difference to send.
            OutlinedTextField(
                value = bodyValue,
                onValueChange = { bodyValue = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                readOnly = !canEdit,
                placeholder = { Text("Текст документа") },
                keyboardOptions = KeyboardOptions.Default,
            )
            // Char counter + save status
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                val len = bodyValue.text.length
                // The count turns to the error colour past 900 000 characters; the field itself
                // does not stop input at any length.
                Text(
                    "$len / 1 000 000",
                    style = MaterialTheme.typography.bodySmall,
                    color = if (len > 900_000) MaterialTheme.colorScheme.error
                            else MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    saveStatus,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }

    // The overlays are drawn after the Scaffold, and the share and comments overlays need a loaded
    // document.
    if (aclDialogOpen && cur != null) {
        AclShareDialog(model = model, onDismiss = { aclDialogOpen = false })
    }
    if (commentsOpen && cur != null) {
        // Passes the live body and selection, so the sheet sees the text as currently edited,
        // including unsaved changes.
        DocCommentsBottomSheet(
            docId = docId,
            currentBody = bodyValue.text,
            currentSelStart = bodyValue.selection.start,
            currentSelEnd = bodyValue.selection.end,
            onDismiss = { commentsOpen = false },
        )
    }
    // Confirming closes the dialog first, then asks the view model to delete the current document,
    // passing onBack as its callback.
    if (deleteDialogOpen) {
        AlertDialog(
            onDismissRequest = { deleteDialogOpen = false },
            confirmButton = {
                TextButton(onClick = {
                    deleteDialogOpen = false
                    model.deleteCurrent { onBack() }
                }) { Text("Удалить") }
            },
            dismissButton = {
                TextButton(onClick = { deleteDialogOpen = false }) { Text("Отмена") }
            },
            title = { Text("Удалить документ?") },
            text = ComposableSingletonsDocViewerScreen.`lambda-11`,
        )
    }
}
