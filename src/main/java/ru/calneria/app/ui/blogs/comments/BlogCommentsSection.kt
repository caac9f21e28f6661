/*
 * Renders the comments block for one post: a per-post BlogCommentsViewModel supplies loading,
 * error, root comments, top replies, reply counts and root total as state flows, and the UI picks
 * one of a spinner, error, empty text or comment list from them. Before any load, the user's
 * interaction settings are fetched once per post; if they ask to hide comments, loading waits
 * until the user presses a button. The hidden, checked and force-loaded flags survive
 * configuration changes per post. A reply target chosen in any CommentNode is shared with
 * BlogCommentInput, which sends through vm.addComment.
 */
package ru.calneria.app.ui.blogs.comments

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Comments block at the foot of a blog post. Wires up a per-post
 * ViewModel, loading gated by the hide_comments_global setting, and a
 * reply-input via [BlogCommentInput].
 *
 * [isBlogOwner] is optional — it is passed to the ViewModel as an
 * ownership override.
 */
@Composable
fun BlogCommentsSection(
    postId: String,
    blogOwnerId: String,
    currentUserId: String,
    isBlogOwner: Boolean? = null
) {
    // The key includes postId, so each post gets its own ViewModel in the owner's store; the
    // factory runs only when none exists for that key, so later blogOwnerId or currentUserId
    // values for the same post never reach the ViewModel.
    val vm: BlogCommentsViewModel = viewModel(
        key = "blog_comments_$postId",
        factory = object : androidx.lifecycle.ViewModelProvider.Factory {
            // The cast is unchecked because the factory ignores modelClass and builds
            // BlogCommentsViewModel whatever class is requested.
            @Suppress("UNCHECKED_CAST")
            override fun <T : androidx.lifecycle.ViewModel> create(modelClass: Class<T>): T {
                return BlogCommentsViewModel(postId, blogOwnerId, currentUserId) as T
            }
        }
    )

    // Pass the optional ownership flag into the VM.
    androidx.compose.runtime.LaunchedEffect(isBlogOwner) {
        // Re-runs whenever isBlogOwner changes, so switching it back to null is forwarded too.
        vm.setBlogOwnerOverride(isBlogOwner)
    }

    // Respects the server's hide_comments_global preference: when hidden,
    // comments load only after the user asks for them.
    var hidePref by androidx.compose.runtime.saveable.rememberSaveable(postId) {
        // Null means the setting is not yet known; keying all three flags on postId resets them
        // when the post changes.
        androidx.compose.runtime.mutableStateOf<Boolean?>(null)
    }
    var prefChecked by androidx.compose.runtime.saveable.rememberSaveable(postId) {
        androidx.compose.runtime.mutableStateOf(false)
    }
    var forceLoaded by androidx.compose.runtime.saveable.rememberSaveable(postId) {
        androidx.compose.runtime.mutableStateOf(false)
    }

    // A non-object response, missing key, non-boolean value or thrown exception all resolve to
    // false, so comments load; for example a string "yes" gives booleanOrNull null, then false.
    androidx.compose.runtime.LaunchedEffect(postId) {
        hidePref = try {
            val s = ru.calneria.app.data.api.ApiEndpoints.userSettingsGetInteractions()
            (s as kotlinx.serialization.json.JsonObject)["hide_comments_global"]
                ?.jsonPrimitive?.booleanOrNull ?: false
        } catch (e: Exception) { false }
        // Set only after hidePref is assigned, so the branch below never sees checked with a null
        // preference.
        prefChecked = true
        // hidePref is Boolean?, so it is compared explicitly. When it is true, loading waits for
        // the button unless it was already pressed.
        if (hidePref == false || forceLoaded) vm.load()
    }

    // These flows are collected only while the lifecycle is at least STARTED.
    val loading by vm.loading.collectAsStateWithLifecycle()
    val error by vm.error.collectAsStateWithLifecycle()
    val roots by vm.roots.collectAsStateWithLifecycle()
    val topReplies by vm.topReplies.collectAsStateWithLifecycle()
    val replyCounts by vm.replyCounts.collectAsStateWithLifecycle()
    val totalRoots by vm.totalRoots.collectAsStateWithLifecycle()

    // Plain remember, unlike the flags above, so a chosen reply target is lost on configuration
    // change.
    var replyToParent by androidx.compose.runtime.remember(postId) {
        androidx.compose.runtime.mutableStateOf<String?>(null)
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Counts root comments only and is shown just when positive: 0 gives the bare title, 3
        // gives the title with "(3)".
        Text(
            text = "Комментарии" + if (totalRoots > 0) " ($totalRoots)" else "",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onSurface
        )

        Spacer(Modifier.height(8.dp))

        if (!prefChecked) {
            // still fetching hide_comments_global — render nothing.
        } else if (hidePref == true && !forceLoaded) {
            OutlinedButton(
                onClick = { forceLoaded = true; vm.load() },
                modifier = Modifier.fillMaxWidth()
            ) {
                androidx.compose.material3.Text("Показать комментарии ещё раз")
            }
        } else when {
            // The spinner replaces content only when nothing is listed yet; a reload with comments
            // present keeps the list visible.
            loading && roots.isEmpty() -> {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) { CircularProgressIndicator(modifier = Modifier.height(24.dp)) }
            }
            // An error with comments already listed is not shown here but as small text at the
            // bottom.
            error != null && roots.isEmpty() -> {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    color = MaterialTheme.colorScheme.errorContainer
                ) {
                    Text(
                        text = humanError(error!!),
                        modifier = Modifier.padding(10.dp).fillMaxWidth(),
                        color = MaterialTheme.colorScheme.onErrorContainer,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                Spacer(Modifier.height(8.dp))
                androidx.compose.material3.OutlinedButton(
                    onClick = { vm.load() }
                ) { androidx.compose.material3.Text("Повторить") }
            }
            else -> {
                if (roots.isEmpty()) {
                    Text(
                        text = "Комментариев пока нет. Будьте первым.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                } else {
                    // A plain vertical column rather than a lazy list.
                    Column(
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        for (r in roots) {
                            // Defaults to 0 when the ViewModel has no count for this root.
                            val expected = (replyCounts[r.id] ?: 0L)
                            val reply = topReplies[r.id]
                            // Roots start at depth 0; a reply click in any node stores its parent
                            // id, which the input below then uses.
                            CommentNode(
                                comment = r,
                                depth = 0,
                                vm = vm,
                                expectedReplyCount = expected,
                                topReply = reply,
                                onReplyClick = { parentId -> replyToParent = parentId }
                            )
                        }
                    }
                }
            }
        }

        // Comment input — only shown for a logged-in user once comments
        // aren't hidden. A picked replyToParent makes the comment a reply.
        if (currentUserId.isNotEmpty() && (hidePref == false || forceLoaded)) {
            Spacer(Modifier.height(8.dp))
            // The reply target is cleared right after addComment is called, without waiting for
            // the send to succeed.
            BlogCommentInput(
                parentId = replyToParent,
                onCancelReply = { replyToParent = null },
                onSend = { parent, body ->
                    vm.addComment(parent, body)
                    replyToParent = null
                },
            )
        }

        // Covers errors that arrive while comments are listed, such as a failed send or reload.
        if (error != null && roots.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            Text(
                text = humanError(error!!),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.error
            )
        }
    }
}

/**
 * Maps known server error codes to user-facing Russian messages; any unknown code is shown as the
 * raw code text.
 */
private fun humanError(code: String): String = when (code) {
    "COMMENTS_DISABLED" -> "Комментарии под постом закрыты"
    "AUTH_REQUIRED" -> "Войдите, чтобы писать комментарии"
    "POST_NOT_AVAILABLE" -> "Пост недоступен"
    "COMMENT_BODY_TOO_LONG" -> "Слишком длинный комментарий (до 4000 знаков)"
    "COMMENT_BODY_EMPTY" -> "Пустой комментарий"
    "DEPTH_EXCEEDED" -> "Слишком глубокая ветка ответов"
    "FORBIDDEN" -> "Нет доступа"
    "USER_BANNED_IN_BLOG" -> "Автор блога вас заблокировал"
    "COMMENT_PARENT_DELETED" -> "Родительский комментарий удалён"
    else -> code
}

/**
 * Typed as a RowScope lambda so it fits a button's content slot directly.
 */
internal val showCommentsLabel: @Composable (RowScope.() -> Unit) = { Text("Показать комментарии") }

internal val retryCommentsLabel: @Composable (RowScope.() -> Unit) = { Text("Повторить") }
