/*
 * Renders one blog post full screen on top of a per-post BlogPostViewModel. The view model's flows
 * are collected into state, and a `when` picks one of four views: spinner, paywall, error with
 * retry, or the post itself. PostContent stacks the blog header, title, meta line, mark chips, the
 * 18+ gate or WebView body, reactions and comments. The body HTML passes through sanitizeHtml
 * before the WebView with JavaScript turned off loads it. Retry and paywall success both call
 * viewModel.load(), and reaction taps go to viewModel.toggleReaction.
 */
package ru.calneria.app.ui.blogs.post

import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import java.time.Instant
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.data.api.BlogModel
import ru.calneria.app.data.api.BlogSubscriptionModel
import ru.calneria.app.data.api.BlogPostModel
import ru.calneria.app.transport.TransportManager
import ru.calneria.app.ui.blogs.comments.BlogCommentsSection
import ru.calneria.app.ui.blogs.paid.PaidWallCard
import ru.calneria.app.ui.blogs.subscribe.SubscribeButton

/**
 * Полноэкранный просмотр одного поста.
 *
 * Шапка (название блога + кнопка подписки), заголовок, мета-строка,
 * `content_marks` (с 18+ gate, если есть), HTML body в WebView,
 * ряд реакций и комментарии.
 *
 * Если доступ к посту закрыт — показывается paywall-card.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BlogPostScreen(
    postId: String,
    navController: NavController,
) {
    // The key includes postId, so each post gets its own view model instance in the store, and
    // opening a second post does not reuse the first post's state. The factory ignores modelClass
    // and always builds BlogPostViewModel(postId); the unchecked cast holds only because the
    // requested type is BlogPostViewModel.
    val viewModel: BlogPostViewModel = viewModel<BlogPostViewModel>(
        key = "blog_post_$postId",
        factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return BlogPostViewModel(postId) as T
            }
        },
    )

    // Each flow is collected with lifecycle awareness, so collection pauses while the screen is
    // below STARTED; every value read below is a snapshot of the view model's current state.
    val loading by viewModel.loading.collectAsStateWithLifecycle()
    val post by viewModel.post.collectAsStateWithLifecycle()
    val blog by viewModel.blog.collectAsStateWithLifecycle()
    val error by viewModel.error.collectAsStateWithLifecycle()
    val reactionCounts by viewModel.reactionCounts.collectAsStateWithLifecycle()
    val myReactions by viewModel.myReactions.collectAsStateWithLifecycle()
    val citedViews by viewModel.citedViews.collectAsStateWithLifecycle()
    val isBlogOwner by viewModel.isBlogOwner.collectAsStateWithLifecycle()
    val authorName by viewModel.authorName.collectAsStateWithLifecycle()

    // Keyed on post?.id, so it runs once when the post first arrives (null becomes an id) and
    // again only if the id changes or the screen re-enters composition. The null check skips the
    // first run made before loading finishes.
    LaunchedEffect(post?.id) {
        if (post != null) viewModel.trackViewAfterDelay()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Пост") },
                navigationIcon = {
                    IconButton(onClick = { navController.navigateUp() }) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Назад",
                        )
                    }
                },
                actions = {},
            )
        },
    ) { inner ->
        Box(modifier = Modifier.fillMaxSize().padding(inner)) {
            // Branches are tried in order and the first match wins. The spinner shows only while
            // there is no post yet, so a reload of a shown post keeps the content. POST_FORBIDDEN
            // comes before the post branch, so the paywall replaces even a post that is already
            // loaded. When nothing is loading and both post and error are null, no branch matches
            // and the box stays empty.
            when {
                loading && post == null -> {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }
                error == "POST_FORBIDDEN" -> {
                    // paywall-card: если блог известен — PaidWallCard с покупкой
                    // подписки, иначе — карточка-заглушка.
                    val blogId = blog?.id
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(24.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // PaidWallCard needs a blog id, which comes only from the loaded blog, not
                        // from the post. On a successful purchase, on_success reloads the post so
                        // the now-open content replaces the paywall.
                        if (blogId != null) {
                            PaidWallCard(
                                blog_id = blogId,
                                blog_display_name = blog?.name,
                                price_kopecks = blog?.paidSubscriptionPriceKopecks,
                                on_success = { viewModel.load() },
                            )
                        } else {
                            // Static placeholder shown when the blog is unknown; its button is
                            // disabled and has an empty onClick, so the card offers no action.
                            Card(
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(14.dp),
                                colors = CardDefaults.cardColors(
                                    containerColor = MaterialTheme.colorScheme.surfaceVariant,
                                ),
                            ) {
                                Column(
                                    modifier = Modifier.padding(20.dp),
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    Text(
                                        text = "🔒",
                                        style = MaterialTheme.typography.headlineMedium,
                                    )
                                    Spacer(Modifier.height(8.dp))
                                    Text(
                                        text = "Платное чтение",
                                        style = MaterialTheme.typography.titleMedium,
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                    Spacer(Modifier.height(6.dp))
                                    Text(
                                        text = "Доступ к этому посту ограничен. Скоро тут появится возможность получить доступ по инструкции от автора.",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        textAlign = TextAlign.Center,
                                    )
                                    Spacer(Modifier.height(16.dp))
                                    OutlinedButton(
                                        onClick = {},
                                        enabled = false,
                                    ) {
                                        Text("Инструкция по доступу")
                                    }
                                }
                            }
                        }
                    }
                }
                error != null && post == null -> {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(24.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The `!!` cannot fail here because this branch requires error != null;
                        // errorToHuman turns the known codes into messages and shows any other
                        // code as is.
                        Text(
                            text = errorToHuman(error!!),
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodyMedium,
                            textAlign = TextAlign.Center,
                        )
                        Spacer(Modifier.height(12.dp))
                        OutlinedButton(onClick = { viewModel.load() }) { Text("Повторить") }
                    }
                }
                // The `!!` is needed because `post` is a delegated property that Kotlin cannot
                // smart-cast, even though the branch condition checked it for null.
                post != null -> PostContent(
                    post = post!!,
                    blog = blog,
                    reactionCounts = reactionCounts,
                    myReactions = myReactions,
                    citedViews = citedViews,
                    onReact = viewModel::toggleReaction,
                    isBlogOwner = isBlogOwner,
                    authorName = authorName,
                )
            }
        }
    }
}

// ----------------------------------------------------------------------
// Контент поста
// ----------------------------------------------------------------------

@Composable
private fun PostContent(
    post: BlogPostModel,
    blog: BlogModel?,
    reactionCounts: Map<String, Long>,
    myReactions: Set<String>,
    citedViews: Long?,
    onReact: (String) -> Unit,
    isBlogOwner: Boolean? = null,
    authorName: String? = null,
) {
    // True when either the post's own marks or the blog author's admin marks contain "18plus" in
    // any letter case, for example contentMarks = ["18PLUS"] gives true. The value is recomputed
    // only when one of those two lists changes, such as when the blog arrives after the post.
    val is18 = remember(post.contentMarks, blog?.authorAdminMarks) {
        post.contentMarks.any { it.equals("18plus", ignoreCase = true) } ||
            blog?.authorAdminMarks?.any { it.equals("18plus", ignoreCase = true) } == true
    }
    // rememberSaveable keyed on post.id keeps the acceptance across rotation and process
    // recreation, and resets it to false for a different post.
    var ageGateAccepted by rememberSaveable(post.id) { mutableStateOf(false) }
    // Для 18+ поста диалог подтверждения открывается сразу.
    var showAgeDialog by rememberSaveable(post.id) { mutableStateOf(is18 && !ageGateAccepted) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        // The post's blogId is passed as a fallback so the header can show a name and a subscribe
        // button before the blog model has loaded.
        BlogHeaderRow(blog = blog, fallbackBlogId = post.blogId)

        val title = post.title
        if (!title.isNullOrBlank()) {
            Spacer(Modifier.height(12.dp))
            Text(
                text = title,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.primary,
            )
        }

        Spacer(Modifier.height(8.dp))
        MetaRow(post = post, citedViews = citedViews, authorName = authorName)

        if (post.contentMarks.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            ContentMarksRow(post.contentMarks)
        }

        Spacer(Modifier.height(16.dp))

        // Until the user confirms, the body is never handed to the WebView. Cancelling the dialog
        // leaves the placeholder, whose button reopens the dialog.
        if (is18 && !ageGateAccepted) {
            AgeGatePlaceholder(onOpen = { showAgeDialog = true })
        } else {
            // A blank body creates no WebView at all, so a title-only post has no empty white
            // frame.
            if (post.bodyHtml.isNotBlank()) {
                PostBodyWebView(html = post.bodyHtml)
            }
        }

        Spacer(Modifier.height(20.dp))
        ReactionsBar(counts = reactionCounts, mine = myReactions, onTap = onReact)

        Spacer(Modifier.height(20.dp))
        // Unknown owner or user ids are passed as empty strings rather than null, so
        // BlogCommentsSection must treat "" as "no such user".
        BlogCommentsSection(
            postId = post.id,
            blogOwnerId = blog?.ownerId ?: "",
            currentUserId = TransportManager.savedUserId ?: "",
            isBlogOwner = isBlogOwner,
        )
        Spacer(Modifier.height(24.dp))
    }

    // The dialog is emitted outside the scrolling Column so it overlays the whole screen.
    // Confirming sets both flags at once, which swaps the placeholder for the body in the same
    // recomposition.
    if (showAgeDialog) {
        AlertDialog(
            onDismissRequest = { showAgeDialog = false },
            title = { Text("18+") },
            text = {
                Text(
                    "Автор пометил этот пост как 18+. Продолжая, вы подтверждаете, что вам уже 18 лет.",
                )
            },
            confirmButton = {
                TextButton(onClick = { ageGateAccepted = true; showAgeDialog = false }) {
                    Text("Подтвердить")
                }
            },
            dismissButton = {
                TextButton(onClick = { showAgeDialog = false }) { Text("Отмена") }
            },
        )
    }
}

/**
 * Header with a letter avatar, blog name, subscriber count and subscribe button. The count is a
 * local saveable state seeded from the blog and keyed on blog?.id, so it resets when the blog
 * loads. The current subscription comes from a separate network call.
 */
@Composable
private fun BlogHeaderRow(blog: BlogModel?, fallbackBlogId: String) {
    // A missing or blank blog name falls back to the first 8 characters of the post's blogId, or
    // fewer if the id is shorter.
    val displayName = blog?.name?.takeIf { it.isNotBlank() } ?: fallbackBlogId.take(8)
    val subscriberCount = rememberSaveable(blog?.id) { mutableStateOf(blog?.subscriberCount ?: 0L) }
    // Текущая подписка на блог; пока она не пришла, кнопка показывает «Подписаться».
    val subscription by produceState<BlogSubscriptionModel?>(null, blog?.id ?: fallbackBlogId) {
        value = runCatching { ApiEndpoints.blogListSubscriptions() }.getOrNull()
            ?.firstOrNull { it.blogId == (blog?.id ?: fallbackBlogId) }
    }

    Row(verticalAlignment = Alignment.CenterVertically) {
        // мини-аватар: первая буква имени блога.
        Surface(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape),
            color = MaterialTheme.colorScheme.primaryContainer,
        ) {
            Box(contentAlignment = Alignment.Center) {
                // Uppercased first character of the display name; "?" appears only when the name
                // is empty, which happens when the blog is unknown and fallbackBlogId is "".
                Text(
                    text = displayName.firstOrNull()?.toString()?.uppercase() ?: "?",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                )
            }
        }
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = displayName,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A count of zero, including the default used when the blog is not loaded, hides the
            // line instead of showing "0 подписчиков".
            if (subscriberCount.value > 0) {
                Text(
                    text = "${subscriberCount.value} подписчиков",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // blog может быть ещё не загружен — тогда берём blogId из поста.
        val resolvedBlogId = blog?.id ?: fallbackBlogId.takeIf { it.isNotBlank() }
        if (resolvedBlogId != null) {
            // initial_subscribed depends only on whether a matching subscription was found; with
            // no subscription, notifications default to true. The values start as "not subscribed"
            // and may change once produceState delivers.
            SubscribeButton(
                blog_id = resolvedBlogId,
                initial_subscribed = subscription != null,
                initial_notifications_enabled = subscription?.notificationsEnabled ?: true,
                on_state_change = { subscribed, _ ->
                    // Optimistic: обновляем счётчик локально (±1), без перефетча.
                    subscriberCount.value =
                        (subscriberCount.value + (if (subscribed) 1 else -1)).coerceAtLeast(0L)
                },
            )
        }
    }
}

@Composable
private fun MetaRow(post: BlogPostModel, citedViews: Long?, authorName: String? = null) {
    // A missing or blank author name falls back to the first 8 characters of authorId, the same
    // shortening the header uses for blog ids.
    val authorLabel = authorName?.takeIf { it.isNotBlank() }
        ?: post.authorId.take(8)
    // The publication time is preferred; a draft-like post with no publishedAt shows its creation
    // time instead, and with neither the date part is left out.
    val dateLabel = post.publishedAt ?: post.createdAt

    // Parts are joined with " • "; only the author and the view count are always present. An
    // edited post with 120 views and no citations reads "автор X • <date> • ред. • 120 просм.".
    val parts = buildList {
        add("автор $authorLabel")
        dateLabel?.let { add(formatDate(it)) }
        if (isReallyEdited(post.publishedAt, post.editedAt)) {
            add("ред.")
        }
        add("${post.viewCount} просм.")
        // Views from citations appear only when known and positive, so null and 0 both leave the
        // part out.
        if (citedViews != null && citedViews > 0) add("$citedViews из цитат")
    }

    Text(
        text = parts.joinToString(" • "),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

// Считаем «редакцию» значимой только если edited_at позже published_at
// больше чем на 1 секунду.
private fun isReallyEdited(publishedAt: String?, editedAt: String?): Boolean {
    // Both timestamps are required; with no publication time, an edit can never be flagged.
    if (publishedAt.isNullOrBlank() || editedAt.isNullOrBlank()) return false
    return try {
        val pubInst = Instant.parse(publishedAt)
        // The edit must be strictly later than one second after publishing. An edit exactly 1 s
        // after gives isAfter(equal) = false, while one 2 s after gives true, so a save right
        // after publishing is not marked as an edit.
        Instant.parse(editedAt).isAfter(pubInst.plusSeconds(1))
    } catch (e: Exception) {
        // Any string Instant.parse rejects, such as a bare date or a value in another format,
        // counts as not edited instead of crashing the meta row.
        false
    }
}

@Composable
private fun ContentMarksRow(marks: List<String>) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // At most the first six marks become chips; the rest are dropped without notice. The chips
        // have empty onClick handlers and only display contentMarkLabel text.
        marks.take(6).forEach { code ->
            AssistChip(
                onClick = {},
                label = {
                    Text(
                        text = contentMarkLabel(code),
                        style = MaterialTheme.typography.labelSmall,
                    )
                },
                colors = AssistChipDefaults.assistChipColors(
                    containerColor = MaterialTheme.colorScheme.tertiaryContainer,
                    labelColor = MaterialTheme.colorScheme.onTertiaryContainer,
                ),
            )
        }
    }
}

@Composable
private fun ReactionsBar(
    counts: Map<String, Long>,
    mine: Set<String>,
    onTap: (String) -> Unit,
) {
    // Fixed set and order of four reactions. The keys must match the strings that the view model
    // uses in counts, in mine and in toggleReaction; any other key in counts is not shown.
    val reactions = remember { listOf("thumbs_up" to "👍", "fire" to "🔥", "heart" to "❤", "eyes" to "👀") }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        reactions.forEach { (key, label) ->
            val isMine = mine.contains(key)
            // A reaction absent from the map counts as 0, and the number is hidden for 0, so only
            // the emoji shows until someone reacts.
            val count = counts[key] ?: 0L
            // The per-key lambda is remembered on onTap and key, so clickable gets the same
            // function instance across recompositions instead of a new closure each time.
            val onTapKey = remember(onTap, key) { { onTap(key) } }
            Surface(
                modifier = Modifier
                    .wrapContentHeight()
                    .clickable(onClick = onTapKey),
                shape = RoundedCornerShape(20.dp),
                color = if (isMine) MaterialTheme.colorScheme.primaryContainer
                else MaterialTheme.colorScheme.surfaceVariant,
                border = if (isMine) androidx.compose.foundation.BorderStroke(
                    1.dp, MaterialTheme.colorScheme.primary,
                ) else null,
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(text = label, fontSize = 16.sp)
                    if (count > 0) {
                        Spacer(Modifier.width(6.dp))
                        Text(
                            text = count.toString(),
                            style = MaterialTheme.typography.labelMedium,
                            color = if (isMine) MaterialTheme.colorScheme.onPrimaryContainer
                            else MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun AgeGatePlaceholder(onOpen: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.errorContainer,
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "Контент 18+",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onErrorContainer,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = "Материал содержит возрастные ограничения",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onErrorContainer,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(12.dp))
            Button(onClick = onOpen) { Text("Открыть контент") }
        }
    }
}

@Composable
private fun PostBodyWebView(html: String) {
    // Sanitizing runs the regex passes only when html changes, not on every recomposition.
    val sanitized = remember(html) { sanitizeHtml(html) }
    // factory creates and configures the WebView once. update is called again by Compose with the
    // latest sanitized string, which is how a changed post body reaches the existing WebView.
    AndroidView(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface),
        factory = { ctx ->
            WebView(ctx).apply {
                // JavaScript stays off, so any script that survives sanitizing cannot run.
                settings.javaScriptEnabled = false
                // File and content-provider access are turned off, so the loaded HTML cannot reach
                // local files or content URIs.
                settings.allowFileAccess = false
                settings.allowContentAccess = false
                settings.allowFileAccessFromFileURLs = false
                settings.allowUniversalAccessFromFileURLs = false
                settings.builtInZoomControls = false
                isVerticalScrollBarEnabled = false
                // A transparent WebView lets the Compose background modifier show through; the CSS
                // template also keeps the page background transparent.
                setBackgroundColor(android.graphics.Color.TRANSPARENT)
                // медиа в теле поста обрабатывает BlogMediaWebViewClient.
                webViewClient = BlogMediaWebViewClient()
                // With a null base URL the page loads with no origin of its own, so relative links
                // and resources have nothing to resolve against.
                loadDataWithBaseURL(null, sanitized, "text/html", "UTF-8", null)
            }
        },
        update = { wv ->
            // перезагружаем контент при смене html.
            wv.loadDataWithBaseURL(null, sanitized, "text/html", "UTF-8", null)
        },
    )
}

/**
 * Вырезает опасные теги, inline-обработчики on* и javascript:-ссылки и
 * оборачивает тело в HTML-шаблон с прозрачным фоном и цветами текста
 * под светлую/тёмную тему устройства.
 */
private fun sanitizeHtml(html: String): String {
    // Удаляем опасные теги целиком (включая содержимое).
    var clean = html
    // Tags removed together with their content. style is included because the template supplies
    // its own stylesheet.
    val blockedTags = listOf("script", "iframe", "object", "embed", "style")
    for (tag in blockedTags) {
        // (?is) makes the match case-insensitive and lets `.` cross newlines, and `.*?` stops at
        // the nearest closing tag. For example, "<SCRIPT a=1>x\ny</script>" is removed whole, and
        // two separate script blocks are removed one by one rather than as one span.
        clean = Regex("(?is)<$tag\\b[^>]*>.*?</$tag>").replace(clean, "")
        // одиночные и самозакрывающиеся варианты тега.
        clean = Regex("(?is)<$tag\\b[^>]*/?>").replace(clean, "")
    }
    // Удаляем on*=... атрибуты и javascript: URLs.
    clean = clean.replace(Regex("""(?i)\s+on[a-z]+\s*=\s*"[^"]*""""), "")
    // Quoted handlers are stripped before unquoted ones. If the unquoted pattern ran first,
    // onclick="a b" would lose only `onclick="a` and leave ` b"` in the markup.
    clean = clean.replace(Regex("""(?i)\s+on[a-z]+\s*=\s*'[^']*'"""), "")
    // Unquoted values run up to whitespace or `>`. All three patterns need whitespace before `on`,
    // so an attribute glued to the previous one without a space is not matched.
    clean = clean.replace(Regex("""(?i)\s+on[a-z]+\s*=\s*[^\s>]+"""), "")
    // Only quoted javascript: hrefs are rewritten to "#"; the link text stays and clicking it goes
    // nowhere.
    clean = clean.replace(Regex("""(?i)href\s*=\s*"javascript:[^"]*"""") , "href=\"#\"")
    clean = clean.replace(Regex("""(?i)href\s*=\s*'javascript:[^']*'"""), "href='#'")
    // The cleaned markup is wrapped in a full page. The base colors suit a dark theme, and a
    // prefers-color-scheme: light block overrides them, so text color follows the device theme
    // while the background comes from Compose.
    return """
        <!doctype html><html><head>
        <meta charset="utf-8">
        <meta name="viewport" content="width=device-width, initial-scale=1">
        <style>
            html, body {
                margin: 0;
                padding: 12px;
                font-family: sans-serif;
                font-size: 16px;
                line-height: 1.6;
                /* WebView заливаем transparent (см. Kotlin), фон даёт Compose
                   Surface, цвет текста подбираем под системную тему. */
                background: transparent;
                color: #e8e8e8;
            }
            img, video { max-width: 100%; height: auto; border-radius: 4px; }
            a { color: #4ea1ff; }
            pre, code { background: #2a2a2a; padding: 2px 4px; border-radius: 3px; color: #f0f0f0; }
            blockquote { border-left: 3px solid #555; padding-left: 10px; color: #bbb; margin: 8px 0; }
            figcaption { font-style: italic; color: #aaa; font-size: 0.9em; margin-top: 4px; }
            .vsl-spoiler { border: 1px solid #444; border-radius: 8px; margin: 8px 0; }
            .vsl-spoiler > summary { padding: 6px 10px; cursor: pointer; font-weight: 500; }
            .vsl-spoiler-body { padding: 8px 12px; border-top: 1px solid #444; }
            @media (prefers-color-scheme: light) {
                html, body { background: transparent; color: #1a1a1a; }
                a { color: #1565c0; }
                pre, code { background: #f3f3f3; color: #222; }
                blockquote { border-left-color: #bbb; color: #555; }
                figcaption { color: #555; }
                .vsl-spoiler { border-color: #ccc; }
                .vsl-spoiler-body { border-top-color: #ccc; }
            }
        </style>
        </head><body>${clean}</body></html>
    """.trimIndent()
}

// --------------------------------------------------------------------
// helpers
// --------------------------------------------------------------------

private fun formatDate(iso: String): String {
    // берём только дату (до T или пробела). Формат DD.MM.YYYY.
    val cut = iso.substringBefore('T').substringBefore(' ')
    // Keeps the part before 'T' or a space and splits it on '-'. "YYYY-MM-DDThh:mm:ssZ" becomes
    // "DD.MM.YYYY". Any string that does not give exactly three parts is returned unchanged.
    val parts = cut.split('-')
    return if (parts.size == 3) {
        "${parts[2].take(2)}.${parts[1]}.${parts[0]}"
    } else iso
}

/**
 * Codes are matched in lower case, so "NSFW" and "nsfw" give the same label; an unknown code is
 * shown as the raw code.
 */
private fun contentMarkLabel(code: String): String = when (code.lowercase()) {
    "politics" -> "Политика"
    "violence" -> "Насилие"
    "lgbt" -> "LGBT"
    "religion" -> "Религия"
    "ad" -> "Реклама"
    "nsfw" -> "NSFW"
    "spoilers" -> "Спойлеры"
    "18plus" -> "18+"
    else -> code
}

/**
 * Exact, case-sensitive match on error codes; any other string, such as a raw exception message
 * from the view model, is shown to the user as is.
 */
private fun errorToHuman(err: String): String = when (err) {
    "POST_NOT_FOUND" -> "Пост не найден"
    "POST_FORBIDDEN" -> "Доступ к посту ограничен"
    "POST_ID_INVALID" -> "Некорректный идентификатор поста"
    "AUTH_REQUIRED" -> "Войдите, чтобы открыть пост"
    else -> err
}
