/*
 * Shows a modal bottom sheet with the comments of one document and a composer for new comments or
 * replies. The sheet reads state from DocsCommentsViewModel flows: the root comments, a map of
 * loaded replies keyed by root id, the resolved filter, the search flag and the search results.
 * User actions go back to the view model. Reply actions also pass the id of their root, and root
 * actions pass null. The local UI state is the one expanded thread, the reply target, the draft
 * and the search text; none of it is stored in the view model. CommentCard draws one card and
 * calls itself for the replies of an expanded root, and pluralReplies picks the Russian word form
 * for the reply count.
 */
package ru.calneria.app.ui.docs

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

// Комментарии к документу.
//
// Bottom sheet:
//  - список root-комментов с reply-thread expand,
//  - new-comment composer (если есть selection → привязка к фрагменту),
//  - resolve / reopen / delete для каждого,
//  - поиск вверху.
//
// Anchor — character offsets [selStart..selEnd] + текст фрагмента.

/**
 * Bottom sheet с комментариями документа `docId`; выделение
 * [currentSelStart, currentSelEnd) в `currentBody` привязывается к новому комментарию.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DocCommentsBottomSheet(
    docId: String,
    currentBody: String,
    currentSelStart: Int,
    currentSelEnd: Int,
    onDismiss: () -> Unit,
    vm: DocsCommentsViewModel = viewModel(),
) {
    // skipPartiallyExpanded makes the sheet open straight to full height with no half-expanded
    // stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Keyed on docId, so setDoc runs on first composition and again only when docId changes, not
    // on every recomposition. Everything collected below depends on the view model having been
    // pointed at this document.
    LaunchedEffect(docId) { vm.setDoc(docId) }

    // Each collected flow triggers a recomposition when it emits. repliesByRoot is looked up by
    // root id, so a thread shows nothing until its replies have been loaded into it.
    val roots by vm.roots.collectAsState()
    val repliesByRoot by vm.replies.collectAsState()
    val includeResolved by vm.includeResolved.collectAsState()
    val searching by vm.searching.collectAsState()
    val searchResults by vm.searchResults.collectAsState()

    // ID раскрытого треда; null — все свёрнуты.
    var expandedThreadFor by remember { mutableStateOf<String?>(null) }
    // ID комментария, на который идёт reply. Если null — создаём top-level.
    var replyingTo by remember { mutableStateOf<String?>(null) }
    // Текст нового комментария.
    var draft by remember { mutableStateOf("") }
    // The query lives only here; vm.search gets every keystroke, and the searching flag below
    // comes from the view model rather than from this text.
    var searchQuery by remember { mutableStateOf("") }

    // Выделенный фрагмент; при пустом выделении — null.
    val hasSelection = currentSelStart != currentSelEnd
    // Any selection with start != end counts, and the bounds are clamped to the body before
    // slicing. Example: body "Hello world" (length 11) with selection 6..20 gives s=6, e=11 and
    // the quote "world".
    val quoteText = if (hasSelection) {
        val s = currentSelStart.coerceAtLeast(0)
        val e = currentSelEnd.coerceAtMost(currentBody.length)
        currentBody.substring(s, e)
    } else null

    // Swipe or scrim dismissal and the close button both report through the same onDismiss
    // callback.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
    ) {
        // Fixed order from top to bottom: header, search field, list or empty message, then the
        // composer.
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            // Header: title + close + include-resolved toggle.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) makes the title take the free width, which pushes the switch and
                // close button to the right edge.
                Text(
                    "Комментарии",
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.weight(1f),
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The switch only forwards the new value; its checked state changes once
                    // vm.includeResolved emits.
                    Switch(
                        checked = includeResolved,
                        onCheckedChange = { vm.toggleIncludeResolved(it) },
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(
                        "Решённые",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The close icon has a null content description.
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Default.Close, null)
                }
            }

            // Search row.
            OutlinedTextField(
                value = searchQuery,
                onValueChange = {
                    searchQuery = it
                    vm.search(it)
                },
                placeholder = { Text("Поиск") },
                singleLine = true,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
            )

            // Список (filtered results если searching — иначе обычные roots).
            val list = if (searching) searchResults else roots
            // The same empty box serves both modes, and only its message changes with searching.
            if (list.isEmpty()) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(32.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        if (searching) "Ничего не найдено" else "Комментариев пока нет",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            } else {
                // The 400dp height cap keeps the list bounded inside the outer Column so the
                // composer below stays visible.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 400.dp),
                ) {
                    // Keys are comment ids, so ids must be unique within the list, because
                    // LazyColumn rejects duplicate keys. Only one thread is open at a time.
                    // Opening B while A is open sets expandedThreadFor to B, which closes A.
                    // loadReplies is called only when opening, never when closing.
                    items(list, key = { it.id }) { c ->
                        val isOpen = expandedThreadFor == c.id
                        // Before replies for this root are loaded, the card receives an empty
                        // list.
                        val thread = repliesByRoot[c.id].orEmpty()
                        // Root actions pass null as the second argument. Reply actions below pass
                        // c.id, the id of the root that owns the thread.
                        CommentCard(
                            comment = c,
                            isRoot = true,
                            expandedThread = isOpen,
                            replies = thread,
                            onToggleThread = {
                                expandedThreadFor = if (isOpen) null else c.id
                                if (!isOpen) vm.loadReplies(c.id)
                            },
                            onReply = { replyingTo = c.id },
                            onResolve = { vm.resolve(c.id, null) },
                            onReopen = { vm.reopen(c.id, null) },
                            onDelete = { vm.delete(c.id, null) },
                            onReplyResolve = { replyId ->
                                thread.find { it.id == replyId }?.let {
                                    // The reply is looked up by id in the thread captured for this
                                    // card; if it is no longer there, nothing is sent. The root id
                                    // goes along to reload its thread.
                                    vm.resolve(it.id, c.id)
                                }
                            },
                            onReplyReopen = { replyId ->
                                thread.find { it.id == replyId }?.let {
                                    // Same lookup as for resolve: only a reply still present in
                                    // this card's captured thread is sent.
                                    vm.reopen(it.id, c.id)
                                }
                            },
                            onReplyDelete = { replyId ->
                                thread.find { it.id == replyId }?.let {
                                    // Deleting a reply also passes the root id; a reply missing
                                    // from the captured thread triggers no call.
                                    vm.delete(it.id, c.id)
                                }
                            },
                        )
                    }
                }
            }

            // Separates the list from the composer.
            Spacer(Modifier.height(8.dp))
            // Composer: anchor-info + draft + send.
            if (quoteText != null) {
                // Long quotes are cut to 60 characters with "..." appended. For example, a
                // 75-character selection shows its first 60 characters followed by "...".
                Text(
                    "Привязано: «${quoteText.take(60)}${if (quoteText.length > 60) "..." else ""}»",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontStyle = FontStyle.Italic,
                )
            } else {
                Text(
                    "Без привязки к фрагменту",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // replyingTo is set by a card's reply button and is cleared only after a send.
            if (replyingTo != null) {
                Text(
                    "Ответ на комментарий",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = draft,
                    onValueChange = { draft = it },
                    placeholder = { Text("Ваш комментарий") },
                    maxLines = 4,
                    minLines = 1,
                    modifier = Modifier.weight(1f),
                )
                // A blank or whitespace-only draft is ignored. On send, the draft and reply target
                // are cleared at once, without waiting for any result from the view model.
                IconButton(onClick = {
                    if (draft.isNotBlank()) {
                        // The current selection anchors the new comment whether it is a root or a
                        // reply. The offsets sent are the raw selection values, while anchorQuote
                        // comes from the clamped slice above. Without a selection, all three
                        // anchor fields are null.
                        vm.create(
                            body = draft,
                            parentId = replyingTo,
                            anchorStart = if (hasSelection) currentSelStart else null,
                            anchorEnd = if (hasSelection) currentSelEnd else null,
                            anchorQuote = quoteText,
                        )
                        draft = ""
                        replyingTo = null
                    }
                }) {
                    Icon(Icons.Default.Send, null)
                }
            }
        }
    }
}

/**
 * Used for roots (isRoot=true) and, recursively, for replies. Reply cards get emptyList and no-op
 * callbacks for the features they never show.
 */
@Composable
internal fun CommentCard(
    comment: DocComment,
    isRoot: Boolean,
    expandedThread: Boolean,
    replies: List<DocComment>,
    onToggleThread: () -> Unit,
    onReply: () -> Unit,
    onResolve: () -> Unit,
    onReopen: () -> Unit,
    onDelete: () -> Unit,
    onReplyResolve: (String) -> Unit,
    onReplyReopen: (String) -> Unit,
    onReplyDelete: (String) -> Unit,
) {
    val shape = RoundedCornerShape(8.dp)
    // Resolved comments are drawn on surfaceVariant so they stand apart from open ones.
    val bgColor = if (comment.isResolved)
        MaterialTheme.colorScheme.surfaceVariant
    else
        MaterialTheme.colorScheme.surface

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        shape = shape,
        color = bgColor,
        tonalElevation = 1.dp,
    ) {
        Column(Modifier.padding(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // authorId and createdAt are shown exactly as stored, with no lookup or date
                // formatting.
                Text(
                    comment.authorId,
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.Medium,
                )
                Spacer(Modifier.width(8.dp))
                // weight(1f) on the date pushes the "resolved" badge to the right end of the row.
                Text(
                    comment.createdAt,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.weight(1f),
                )
                if (comment.isResolved) {
                    Surface(
                        shape = RoundedCornerShape(4.dp),
                        color = MaterialTheme.colorScheme.tertiaryContainer,
                    ) {
                        Text(
                            "Решён",
                            style = MaterialTheme.typography.labelSmall,
                            modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
                        )
                    }
                }
            }
            // Цитата, к которой привязан комментарий — показываем, если есть.
            if (comment.anchorQuote != null) {
                // The quote box appears only for comments that carry an anchorQuote.
                Surface(
                    shape = RoundedCornerShape(4.dp),
                    color = MaterialTheme.colorScheme.surfaceContainerHighest,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 4.dp, bottom = 4.dp),
                ) {
                    Text(
                        comment.anchorQuote.orEmpty(),
                        style = MaterialTheme.typography.bodySmall,
                        fontStyle = FontStyle.Italic,
                        modifier = Modifier.padding(4.dp),
                    )
                }
            }
            // Body.
            Text(
                comment.body,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Actions row: reply / resolve / reopen / delete.
            Row(verticalAlignment = Alignment.Top) {
                // Only roots get a reply button, so threads stay one level deep.
                if (isRoot) {
                    TextButton(onClick = onReply) { Text("Ответить") }
                }
                // Exactly one of reopen or resolve is offered, chosen by isResolved.
                if (comment.isResolved) {
                    TextButton(onClick = onReopen) { Text("Переоткрыть") }
                } else {
                    TextButton(onClick = onResolve) { Text("Закрыть") }
                }
                TextButton(onClick = onDelete) {
                    Text("Удалить", color = MaterialTheme.colorScheme.error)
                }
            }
            // Reply-thread toggle.
            if (isRoot && comment.repliesCount > 0) {
                // The label switches between a hide text and the count with its plural word form,
                // such as "3 ответа".
                TextButton(onClick = onToggleThread) {
                    Text(
                        if (expandedThread) "Скрыть ответы"
                        else "${comment.repliesCount} ${pluralReplies(comment.repliesCount)}"
                    )
                }
                if (expandedThread) {
                    Column(Modifier.padding(start = 16.dp)) {
                        // Each reply card's resolve, reopen and delete turn into the parent's
                        // reply callbacks with the reply's id.
                        replies.forEach { r ->
                            CommentCard(
                                comment = r,
                                isRoot = false,
                                expandedThread = false,
                                replies = emptyList(),
                                onToggleThread = {},
                                onReply = {},
                                onResolve = { onReplyResolve(r.id) },
                                onReopen = { onReplyReopen(r.id) },
                                onDelete = { onReplyDelete(r.id) },
                                onReplyResolve = {},
                                onReplyReopen = {},
                                onReplyDelete = {},
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Picks the Russian plural form from the last one and two digits. 1 and 21 give "ответ", 11 gives
 * "ответов", 2–4 and 22 give "ответа", 12–14 give "ответов", and 5 or 0 give "ответов".
 */
internal fun pluralReplies(n: Long): String {
    // Kotlin's % keeps the sign of n, so a negative n falls through to "ответов"; the caller only
    // passes counts above 0.
    val mod10 = n % 10
    val mod100 = n % 100
    return when {
        // mod100 != 11 sends 11, 111 and similar numbers to the else branch, even though they end
        // in 1.
        mod10 == 1L && mod100 != 11L -> "ответ"
        // The 10..19 exclusion covers 12–14, which end in 2–4 but take "ответов".
        mod10 in 2..4 && mod100 !in 10..19 -> "ответа"
        else -> "ответов"
    }
}
