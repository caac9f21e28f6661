/*
 * Shows two document versions side by side, using state held by DocsVersionsViewModel. The screen
 * collects three things from the model: the compared pair, the diff operation list and a computing
 * flag. Two chips switch between paragraph and character comparison, and each tap updates both the
 * local selection and the model. renderColumns splits the operation list into two styled strings,
 * one per column. The left column keeps equal and deleted text, the right keeps equal and added
 * text, and each column scrolls on its own.
 */
package ru.calneria.app.ui.docs.versions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VersionDiffScreen(
    onBack: () -> Unit,
    model: DocsVersionsViewModel = viewModel(),
) {
    val pair by model.comparePair.collectAsState()
    val ops by model.diffOps.collectAsState()
    val computing by model.isComputingDiff.collectAsState()
    // The selected mode starts as "paragraph" and is not read back from the model, so the chip
    // highlight reflects only taps made while this composable stays in composition.
    var mode by remember { mutableStateOf("paragraph") }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Сравнение версий") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } },
                actions = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        FilterChip(
                            selected = mode == "paragraph",
                            onClick = { mode = "paragraph"; model.changeDiffMode("paragraph") },
                            label = { Text("По абзацам") },
                        )
                        Spacer(Modifier.width(4.dp))
                        FilterChip(
                            selected = mode == "char",
                            onClick = { mode = "char"; model.changeDiffMode("char") },
                            label = { Text("Посимвольно") },
                        )
                        Spacer(Modifier.width(4.dp))
                    }
                },
            )
        },
    ) { padding ->
        val currentPair = pair
        // With no pair there is nothing to label or compare, so a placeholder is shown and the
        // content lambda returns early, before anything dereferences the pair.
        if (currentPair == null) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("Нет данных для сравнения")
            }
            return@Scaffold
        }

        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Version labels
            Text(
                "v.${currentPair.first.versionNo} (${currentPair.first.authorId}, ${currentPair.first.createdAt})  ↔  " +
                    "v.${currentPair.second.versionNo} (${currentPair.second.authorId}, ${currentPair.second.createdAt})",
                modifier = Modifier.padding(8.dp),
                style = MaterialTheme.typography.bodySmall,
            )
            // The bar is drawn above the columns rather than replacing them, so the previous ops
            // stay visible until the model emits a new list.
            if (computing) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }

            // Keyed on ops, so the styled strings are rebuilt only when a different list arrives,
            // not on recompositions caused by computing or mode changes.
            val renderedColumns = remember(ops) { renderColumns(ops) }

            Row(modifier = Modifier.fillMaxSize()) {
                // Left column (version A - deleted/eq)
                Box(Modifier.weight(1f).padding(4.dp)) {
                    // Each column gets its own scroll state, so the two sides scroll independently
                    // and matching lines do not stay aligned.
                    Text(
                        text = renderedColumns.first,
                        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                        style = MaterialTheme.typography.bodySmall,
                        fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
                    )
                }
                VerticalDivider()
                // Right column (version B - added/eq)
                Box(Modifier.weight(1f).padding(4.dp)) {
                    Text(
                        text = renderedColumns.second,
                        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                        style = MaterialTheme.typography.bodySmall,
                        fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
                    )
                }
            }
        }
    }
}

/**
 * Builds both columns in one pass each over the same list. For example, ops eq "ab", del "c", add
 * "d", eq "e" give a left string "abce" with "c" tinted red and a right string "abde" with "d"
 * tinted green. An op string other than "eq", "del" or "add" matches no branch and is dropped from
 * both sides.
 */
private fun renderColumns(ops: List<DiffOp>): Pair<AnnotatedString, AnnotatedString> {
    val left = buildAnnotatedString {
        for (op in ops) {
            when (op.op) {
                "eq" -> append(op.value)
                "del" -> withStyle(SpanStyle(background = Color(0x55C62828))) { append(op.value) }
            }
        }
    }
    val right = buildAnnotatedString {
        for (op in ops) {
            when (op.op) {
                "eq" -> append(op.value)
                "add" -> withStyle(SpanStyle(background = Color(0x552E7D32))) { append(op.value) }
            }
        }
    }
    // The first element is drawn in the left column and the second in the right, so swapping them
    // would show added text on the deleted side.
    return left to right
}
