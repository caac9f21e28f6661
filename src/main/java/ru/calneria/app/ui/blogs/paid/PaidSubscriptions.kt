/*
 * Lists the user's paid blog subscriptions and lets an active one be cancelled after confirmation.
 * All screen state (loading, error, items, blog names, the subscription being cancelled and the
 * one awaiting confirmation) is plain remembered state in the composable. It is handed to helper
 * objects such as the reload and cancel actions, which write it back. Loading fills the list first
 * and then fetches missing blog names in separate coroutines, and cards show a shortened blog id
 * until a name arrives.
 */
package ru.calneria.app.ui.blogs.paid

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.data.api.BlogPaidSubscriptionModel

/** Мои платные подписки на блоги, с отменой. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PaidSubscriptionsScreen(navController: NavController) {
    val scope = rememberCoroutineScope()
    // Starts true so the first frame shows the spinner before the reload effect runs.
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf("") }
    val items = remember { mutableStateOf<List<BlogPaidSubscriptionModel>>(emptyList()) }
    val blogNames = remember { mutableStateMapOf<String, String>() }
    val cancellingId = remember { mutableStateOf<String?>(null) }
    val confirmCancelFor = remember { mutableStateOf<BlogPaidSubscriptionModel?>(null) }
    // Built once per composition and bound to the state holders and scope remembered above, so
    // every call writes to the same state the screen reads.
    val reload = remember { PaidSubscriptionsReload(loading, error, items, blogNames, scope) }

    LaunchedEffect(Unit) { reload() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Платные подписки") },
                navigationIcon = { PaidSubscriptionsBackButton(navController)() },
            )
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            val list = items.value
            when {
                // The spinner and the error fill the box only while the list is empty; a reload
                // that fails while items are shown leaves them on screen.
                loading.value && list.isEmpty() ->
                    CircularProgressIndicator(Modifier.align(Alignment.Center))
                error.value.isNotEmpty() && list.isEmpty() -> Column(
                    Modifier.align(Alignment.Center).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(errorToHuman(error.value), color = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.height(12.dp))
                    // Retry runs the same reload action in the screen's scope.
                    OutlinedButton(onClick = { scope.launch { reload() } }) { Text("Повторить") }
                }
                list.isEmpty() -> Text(
                    "Платных подписок нет",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.align(Alignment.Center),
                )
                else -> LazyColumn(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 12.dp),
                ) {
                    // Items are addressed by index: keys come from subscription ids through
                    // PaidItemsKeyAt, and the row body comes from PaidItemContent, invoked with
                    // this item scope and the index.
                    items(
                        count = list.size,
                        key = PaidItemsKeyAt({ it.id }, list),
                        contentType = PaidItemsContentTypeAt(PaidItemsNullKey, list),
                    ) { index ->
                        PaidItemContent(list, blogNames, cancellingId, confirmCancelFor)(this, index)
                    }
                }
            }
        }
    }

    // The dialog is shown whenever a subscription is awaiting confirmation; dismissing it,
    // «Оставить» and confirming all clear that state. Confirming also records the subscription id
    // in cancellingId before the cancel action is launched with all screen state. The dialog falls
    // back to the full blog id, while the card uses only its first eight characters.
    confirmCancelFor.value?.let { sub ->
        AlertDialog(
            onDismissRequest = { setConfirmCancelFor(confirmCancelFor, null) },
            title = { Text("Отменить подписку?") },
            text = { Text("Блог «${blogNames[sub.blogId] ?: sub.blogId}»: доступ к платным постам закончится.") },
            confirmButton = {
                TextButton(onClick = {
                    setConfirmCancelFor(confirmCancelFor, null)
                    cancellingId.writeCancellingId(sub.id)
                    scope.launch { PaidSubscriptionCancel(sub, loading, error, items, blogNames, scope, cancellingId)() }
                }) { Text("Отменить подписку") }
            },
            dismissButton = {
                TextButton(onClick = { setConfirmCancelFor(confirmCancelFor, null) }) { Text("Оставить") }
            },
        )
    }
}

/** Карточка подписки: блог, цена на момент оформления, статус и отмена. */
@Composable
fun PaidSubscriptionCard(
    sub: BlogPaidSubscriptionModel,
    blogName: String?,
    isCancelling: Boolean,
    onCancelClick: () -> Unit,
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            // Without a loaded name, the title is the first eight characters of blogId.
            Text(blogName ?: sub.blogId.take(8), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Text("${kopecksToRub(sub.priceKopecksAtSubscribe)}/мес", style = MaterialTheme.typography.bodyMedium)
            // Only the exact status «active» counts as active; any other status is shown as
            // cancelled, with the access end date when subscriptionEndAt is set.
            val active = sub.status == "active"
            Text(
                if (active) sub.nextChargeAt?.let { "Следующее списание: ${it.take(10)}" } ?: "Активна"
                else "Отменена" + (sub.subscriptionEndAt?.let { ", доступ до ${it.take(10)}" } ?: ""),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            if (active) {
                Spacer(Modifier.height(8.dp))
                // The cancel button appears only for active subscriptions and is disabled while
                // isCancelling is true.
                PaidCancelButton(on_click = onCancelClick, enabled = !isCancelling)
            }
        }
    }
}

/** Загружает мои подписки; названия блогов подгружаются отдельно в [scope]. */
internal suspend fun paidSubscriptionsScreenReload(
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    items: MutableState<List<BlogPaidSubscriptionModel>>,
    blogNames: SnapshotStateMap<String, String>,
    scope: CoroutineScope,
) {
    // Items are replaced only on success; a thrown error keeps the previous list, and loading is
    // cleared in every case.
    loading.value = true
    error.setError("")
    try {
        val list = ApiEndpoints.blogPaidListMine()
        items.value = list
        // Requests one name for each distinct blog id not already known, so ids [a, a, b] with b
        // already cached start one request, for a. Each request runs in its own coroutine in scope
        // and is not awaited, so loading turns false before names arrive. A failed name request is
        // dropped without notice, and the card keeps the shortened id.
        list.map { it.blogId }.distinct().filter { it !in blogNames }.forEach { id ->
            scope.launch { runCatching { ApiEndpoints.blogGet(id).name }.onSuccess { blogNames[id] = it } }
        }
    } catch (e: Exception) {
        error.setError(e.message ?: "UNKNOWN")
    } finally {
        loading.value = false
    }
}

internal fun setConfirmCancelFor(state: MutableState<BlogPaidSubscriptionModel?>, sub: BlogPaidSubscriptionModel?) {
    state.value = sub
}

internal fun MutableState<String?>.readCancellingId(): String? = value
internal fun MutableState<String?>.writeCancellingId(id: String?) { value = id }
internal fun MutableState<String>.setError(message: String) { value = message }

/**
 * Holds one shared instance of the back-arrow icon lambda.
 */
object `ComposableSingletons$PaidSubscriptionsScreenKt` {
    internal val `lambda-2`: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад") }
}
