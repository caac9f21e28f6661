/*
 * Shows a paywall card for a blog post with either a monthly price or a subscription-only label,
 * plus a button that opens a confirmation dialog. The card holds the flag that opens the dialog.
 * The dialog keeps its own in-flight and error state and sends the paid-subscribe request for the
 * blog through wsPerEntity, on a coroutine from the composition's scope. On success the dialog's
 * callback closes the dialog in the card before calling the caller's hook. Prices come from
 * kopecksToRub, and error codes are turned into text by errorToHuman only when shown.
 */
package ru.calneria.app.ui.blogs.paid

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Карточка платного поста: цена подписки и кнопка «Подписаться».
 *
 * По нажатию открывается диалог подтверждения; после успешной подписки
 * диалог закрывается и вызывается `on_success`.
 */
@Composable
fun PaidWallCard(
    blog_id: String,
    blog_display_name: String?,
    /** Цена в копейках; null = «оплата по подписке». */
    price_kopecks: Long?,
    /** Хук после успешной подписки. */
    on_success: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed by blog_id, so if the card is reused for another blog the flag is recreated as false
    // and an open dialog closes.
    var dialogOpen by remember(blog_id) { mutableStateOf(false) }

    // Null when price_kopecks is null. The same null reaches the dialog as price_label, which then
    // shows its generic price text.
    val priceLabel = price_kopecks?.let(::kopecksToRub)
    val cta = if (priceLabel != null) {
        "Доступно за $priceLabel/мес"
    } else {
        "Доступно по подписке"
    }

    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant,
        ),
    ) {
        Column(
            modifier = Modifier
                .padding(20.dp)
                .fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "Платный пост",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = cta,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(14.dp))
            Button(onClick = { dialogOpen = true }) { Text("Подписаться") }
        }
    }

    if (dialogOpen) {
        // A null or blank display name falls back to the first 8 characters of blog_id, or the
        // whole id if it is shorter.
        PaidSubscribeDialog(
            blog_id = blog_id,
            blog_display_name = blog_display_name?.takeIf { it.isNotBlank() } ?: blog_id.take(8),
            price_label = priceLabel,
            on_dismiss = { dialogOpen = false },
            on_success = {
                dialogOpen = false
                on_success()
            },
        )
    }
}

@Composable
private fun PaidSubscribeDialog(
    blog_id: String,
    blog_display_name: String,
    price_label: String?,
    on_dismiss: () -> Unit,
    on_success: () -> Unit,
) {
    // The scope is tied to this dialog's composition, so a running subscribe is cancelled once the
    // dialog leaves composition.
    val scope = rememberCoroutineScope()
    // While true, the confirm and cancel buttons are disabled and outside dismissal is ignored. It
    // is set before launch and reset in subscribe's finally block.
    var inFlight by remember { mutableStateOf(false) }
    // Holds a raw server status or the fallback message, not display text. It is cleared on every
    // new attempt.
    var errorText: String? by remember { mutableStateOf(null) }

    // Runs only from the confirm button's launch. Every exit path, including a return after
    // success or an exception, passes through finally and clears inFlight.
    suspend fun subscribe() {
        try {
            val result = wsPerEntity<Unit>(
                entity = ENTITY_BLOG,
                entityId = blog_id,
                operation = OP_BLOG_PAID_SUBSCRIBE,
                data = JsonObject(emptyMap()),
            )
            // NoTargetOffline is handled the same as Success here. on_success leads the card to
            // close the dialog.
            if (result is WSResult.Success || result is WSResult.NoTargetOffline) {
                on_success()
                return
            }
            // Only an Error result supplies a status. Any other result that is not a success falls
            // through to the generic message.
            val status = if (result is WSResult.Error) result.status else null
            errorText = status ?: "Не удалось оформить подписку"
        } catch (t: Throwable) {
            // The exception is logged and not rethrown, so the dialog stays open showing the error
            // and the user can retry.
            log.w { "[PAID] subscribe($blog_id) threw: ${t.message}" }
            errorText = "Не удалось оформить подписку"
        } finally {
            inFlight = false
        }
    }

    AlertDialog(
        onDismissRequest = { if (!inFlight) on_dismiss() },
        title = {
            Text(
                blog_display_name,
                fontWeight = FontWeight.SemiBold,
            )
        },
        text = {
            Column(horizontalAlignment = Alignment.Start) {
                // Mirrors the card's wording. A null price_label means the price was not given in
                // kopecks.
                Text(
                    text = if (price_label != null) "Подписка: $price_label / мес"
                    else "Подписка по цене блога",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                Spacer(Modifier.height(10.dp))
                Text(
                    text = "Что вы получаете: доступ ко всем платным постам, " +
                        "опубликованным во время вашей подписки.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Shown only after a failed attempt. The stored code is mapped through
                // errorToHuman here, so unknown codes appear verbatim.
                errorText?.let { txt ->
                    Spacer(Modifier.height(10.dp))
                    Text(
                        errorToHuman(txt),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        },
        confirmButton = {
            Button(
                enabled = !inFlight,
                onClick = {
                    if (inFlight) return@Button
                    inFlight = true
                    errorText = null
                    scope.launch { subscribe() }
                },
            ) { Text(if (inFlight) "Подписываемся…" else "Подписаться") }
        },
        dismissButton = {
            TextButton(enabled = !inFlight, onClick = on_dismiss) { Text("Отмена") }
        },
    )

    LaunchedEffect(Unit) { }
}

/** Форматирует копейки в рубли: «9900» → «99 ₽», «9950» → «99,50 ₽». */
fun kopecksToRub(kopecks: Long): String {
    // Zero and negative amounts both produce "0 ₽", so a negative price never shows a minus sign.
    if (kopecks <= 0L) return "0 ₽"
    // Integer division drops the kopecks, e.g. 9950 / 100 = 99.
    val rubles = kopecks / 100
    // Remainder in kopecks, e.g. 9950 % 100 = 50 and 905 % 100 = 5.
    val tail = kopecks % 100
    // Padding keeps two digits after the comma: 905 gives rubles 9, tail 5, so the result is "9,05
    // ₽". A tail of 0 omits the fraction, so 9900 gives "99 ₽".
    return if (tail == 0L) "$rubles ₽" else "$rubles,${tail.toString().padStart(2, '0')} ₽"
}

/**
 * Маппит коды ошибок на короткие русские сообщения; неизвестный код
 * возвращается как есть.
 */
fun errorToHuman(err: String): String = when (err) {
    "PAID_SUBSCRIPTION_ID_INVALID" -> "Некорректный идентификатор подписки"
    "BLOG_ID_INVALID" -> "Некорректный идентификатор блога"
    "BLOG_NOT_PAID" -> "У блога не выставлена платная подписка"
    "PAID_ALREADY_SUBSCRIBED" -> "Подписка уже оформлена"
    "OWNER_CANNOT_SUBSCRIBE" -> "Нельзя подписаться на свой блог"
    "PAID_CHARGE_FAILED" -> "Платёж не прошёл. Попробуйте позже"
    "BLOG_NOT_FOUND" -> "Блог не найден"
    "PAID_SUBSCRIPTION_NOT_FOUND" -> "Подписка не найдена"
    "AUTH_REQUIRED" -> "Войдите, чтобы оформить подписку"
    else -> err
}

/**
 * Кнопка отмены платной подписки.
 */
@Composable
fun PaidCancelButton(
    on_click: () -> Unit,
    enabled: Boolean = true,
) {
    // Holds no state: the caller supplies both the click handler and whether the button is
    // enabled.
    OutlinedButton(onClick = on_click, enabled = enabled) { Text("Отменить подписку") }
}
