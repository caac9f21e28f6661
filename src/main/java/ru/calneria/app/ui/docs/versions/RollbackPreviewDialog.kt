/*
 * Shows a confirmation dialog for rolling a document back to an earlier version, driven by the
 * preview held in DocsVersionsViewModel. The dialog reads the current and target bodies from that
 * preview and computes a diff between them off the main thread. It then renders the diff as inline
 * text marked with insertions and deletions. The confirm button needs two presses: the first only
 * switches the dialog into its confirming state, and the second hands the rollback to the model.
 * Dismissing or cancelling always goes through model.closeRollback().
 */
package ru.calneria.app.ui.docs.versions

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Двухшаговый диалог отката: сначала факт + diff, затем явное подтверждение с
 * сохранением текущей версии. Слушает `model.rollbackPreview`.
 */
@Composable
fun RollbackPreviewDialog(onDone: () -> Unit, model: DocsVersionsViewModel = viewModel()) {
    // While the preview is null, the composable draws nothing, so the dialog appears and vanishes
    // purely by the model's preview state.
    val p = model.rollbackPreview.collectAsState().value ?: return
    // Diff текущего vs целевой — на Dispatchers.Default.
    var diffOps by remember(p.targetId) { mutableStateOf<List<DiffOp>>(emptyList()) }
    // Keyed by targetId, so a new target resets both the diff and the spinner instead of briefly
    // showing the previous target's diff.
    var computing by remember(p.targetId) { mutableStateOf(true) }
    val scope = rememberCoroutineScope()
    // A change of targetId cancels any running diff and starts a new one. The results are assigned
    // back after withContext returns, on the composition's dispatcher.
    LaunchedEffect(p.targetId) {
        computing = true
        diffOps = withContext(Dispatchers.Default) {
            DiffEngine.diff(p.currentBody, p.targetBody, "paragraph")
        }
        computing = false
    }
    // Starts false. Pressing "Продолжить" flips it, which changes both the title and the confirm
    // button for the second step.
    var confirming by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { model.closeRollback() },
        title = {
            Text(if (!confirming) "Откат на v.${p.targetVersionNo}" else "Подтвердите откат")
        },
        text = {
            Column(Modifier.fillMaxWidth()) {
                Text(
                    "Целевая: v.${p.targetVersionNo}, автор ${p.targetAuthor}, ${p.targetCreatedAt}",
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    "Текущее тело будет сохранено как версия «Перед откатом».",
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(8.dp))
                // The progress bar stays visible until the effect has finished assigning diffOps.
                if (computing) {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                } else {
                    // Rebuilt only when diffOps is a new list. Unchanged runs are appended as-is,
                    // and insertions and deletions are wrapped in markers. For example, ops eq
                    // "a", del "b", add "c" give "a[-b-][+c+]". Ops with any other op string are
                    // dropped silently.
                    val text = remember(diffOps) {
                        buildString {
                            diffOps.forEach { op ->
                                when (op.op) {
                                    "eq" -> append(op.value)
                                    "add" -> append("[+${op.value}+]")
                                    "del" -> append("[-${op.value}-]")
                                }
                            }
                        }
                    }
                    // Monospace text capped at 320dp and made scrollable, so a long diff cannot
                    // push the dialog's buttons off screen.
                    Text(
                        text = text,
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier
                            .heightIn(max = 320.dp)
                            .verticalScroll(rememberScrollState()),
                    )
                }
            }
        },
        confirmButton = {
            if (!confirming) {
                TextButton(onClick = { confirming = true }) { Text("Продолжить") }
            } else {
                // The onDone callback is passed on to the model rather than called here, so the
                // model decides when the caller is notified.
                TextButton(onClick = { model.confirmRollback(onDone) }) {
                    Text("Откатить с сохранением текущей")
                }
            }
        },
        dismissButton = {
            TextButton(onClick = { model.closeRollback() }) { Text("Отмена") }
        },
    )
}
