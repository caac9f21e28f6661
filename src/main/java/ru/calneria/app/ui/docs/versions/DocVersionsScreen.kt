package ru.calneria.app.ui.docs.versions

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.calneria.app.ui.docs.DocsViewModel

/** Просмотр одной версии документа целиком. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VersionPreviewScreen(
    versionId: String,
    onBack: () -> Unit,
    model: DocsVersionsViewModel = viewModel(),
) {
    val v by model.previewVersion.collectAsState()
    LaunchedEffect(versionId) { model.openVersion(versionId) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(v?.let { "v.${it.versionNo} · ${it.title}" } ?: "") },
                navigationIcon = { IconButton(onClick = onBack, content = `ComposableSingletons$VersionPreviewScreenKt`.`lambda-1`) },
            )
        },
    ) { padding ->
        val cur = v
        if (cur == null || cur.id != versionId) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            return@Scaffold
        }
        Column(Modifier.fillMaxSize().padding(padding).padding(12.dp).verticalScroll(rememberScrollState())) {
            Text("${cur.authorId} · ${cur.createdAt}", style = MaterialTheme.typography.bodySmall)
            Text(cur.body, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 8.dp))
        }
    }
}

/**
 * История версий документа: список, сравнение, просмотр и откат на одной модели, чтобы сравнение
 * видело выбранную в списке пару. Права берутся из самого документа.
 */
@Composable
fun DocVersionsScreen(
    docId: String,
    onBack: () -> Unit,
    model: DocsVersionsViewModel = viewModel(),
    docs: DocsViewModel = viewModel(),
) {
    val doc by docs.currentDoc.collectAsState()
    LaunchedEffect(docId) { docs.openDoc(docId) }
    var showDiff by rememberSaveable { mutableStateOf(false) }
    var previewId by rememberSaveable { mutableStateOf<String?>(null) }
    val perm = doc?.myPerm
    val closeDiff = { model.closeCompare(); showDiff = false }
    val closePreview = { model.closePreview(); previewId = null }
    when {
        showDiff -> {
            BackHandler(onBack = closeDiff)
            VersionDiffScreen(onBack = closeDiff, model = model)
        }
        previewId != null -> {
            BackHandler(onBack = closePreview)
            VersionPreviewScreen(previewId!!, onBack = closePreview, model = model)
        }
        else -> VersionsListScreen(
            docId = docId,
            canManage = perm == "manage",
            canEdit = perm == "edit" || perm == "manage",
            onBack = onBack,
            onOpenDiff = { showDiff = true },
            onOpenPreview = { previewId = it },
            onOpenRollback = { model.startRollback(docId, it) },
            model = model,
        )
    }
    RollbackPreviewDialog(onDone = {}, model = model)
}
