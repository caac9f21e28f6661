/*
 * Shows a subscribe control for one blog and keeps a local copy of the subscription and
 * notification flags, seeded from the caller's initial values. Each server call (subscribe, toggle
 * notifications, unsubscribe) runs in a coroutine from the composition's scope. The local flags
 * change only after that call returns without throwing, and the caller is then told through
 * on_state_change. A shared busy flag allows one such request at a time. After a subscribe whose
 * response asks for it, a dialog offers a date picker whose result is sent to the profile endpoint
 * on its own.
 */
package ru.calneria.app.ui.blogs.subscribe

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import android.widget.Toast
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.data.api.ApiEndpoints

/**
 * Кнопка подписки на блог; после подписки по нажатию открывает меню (уведомления, отписка).
 */
@Composable
fun SubscribeButton(
    blog_id: String,
    initial_subscribed: Boolean,
    initial_notifications_enabled: Boolean,
    on_state_change: (subscribed: Boolean, notifications_enabled: Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed by blog_id, so passing a different blog id restarts both flags from the new initial
    // values instead of carrying over the previous blog's state.
    var subscribedState by remember(blog_id) { mutableStateOf(initial_subscribed) }
    var notificationsState by remember(blog_id) { mutableStateOf(initial_notifications_enabled) }
    var moreMenuOpen by remember { mutableStateOf(false) }
    var birthDateNoticeOpen by remember { mutableStateOf(false) }
    var unsubscribeConfirmOpen by remember { mutableStateOf(false) }
    // Shared by all three server actions: each click handler returns early while it is true, and
    // the buttons are disabled, so a second request cannot start until the first one's finally
    // block clears it.
    var busy by remember { mutableStateOf(false) }
    // The scope is cancelled when this composable leaves the composition, which cancels any
    // request still in flight.
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // Used for the toasts and as the host of the platform DatePickerDialog.
    val context = LocalContext.current

    // Re-syncs the local flags whenever the caller's initial values change, for example after a
    // refresh, overriding any value set locally since.
    LaunchedEffect(initial_subscribed, initial_notifications_enabled) {
        subscribedState = initial_subscribed
        notificationsState = initial_notifications_enabled
    }

    // Unsubscribed shows a filled button that subscribes directly; subscribed shows an outlined
    // button that only opens the menu.
    if (!subscribedState) {
        // Кнопка «Подписаться»
        Button(
            onClick = {
                if (busy) return@Button
                busy = true
                scope.launch {
                    try {
                        // Any failure leaves the button unsubscribed (catch below).
                        val obj = ApiEndpoints.blogSubscribe(blog_id)
                        // A missing key or JSON null falls back to notifications on and no
                        // birth-date prompt; a value that is not a JSON primitive makes
                        // jsonPrimitive throw, which lands in the catch and shows the failure
                        // toast.
                        val notifs = obj["notifications_enabled"]?.jsonPrimitive?.booleanOrNull ?: true
                        val birthNotice = obj["birth_date_modal_required"]?.jsonPrimitive?.booleanOrNull ?: false
                        // Local state is set before the callback runs, so the button has already
                        // switched to the subscribed form when the caller hears about the change.
                        subscribedState = true
                        notificationsState = notifs
                        on_state_change(true, notifs)
                        if (birthNotice) birthDateNoticeOpen = true
                    } catch (e: Exception) {
                        // не критично — state остаётся как был; отмена (уход с экрана) — без тоста
                        ensureActive()
                        Toast.makeText(context, "Не удалось подписаться", Toast.LENGTH_SHORT).show()
                    } finally {
                        // Runs on success, failure and cancellation alike, so the button never
                        // stays disabled.
                        busy = false
                    }
                }
            },
            enabled = !busy,
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 4.dp),
            modifier = modifier,
        ) {
            Text("Подписаться", style = MaterialTheme.typography.labelMedium)
        }
    } else {
        // Кнопка-dropdown когда уже подписан
        OutlinedButton(
            onClick = { moreMenuOpen = true },
            enabled = !busy,
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 4.dp),
            modifier = modifier,
        ) {
            Text("Подписаны ✓", style = MaterialTheme.typography.labelMedium)
            // Declared inside the button's content so the menu is anchored to the button.
            DropdownMenu(
                expanded = moreMenuOpen,
                onDismissRequest = { moreMenuOpen = false },
            ) {
                // The label names the action, not the current state: with notifications on it
                // offers turning them off.
                DropdownMenuItem(
                    text = { Text(if (notificationsState) "Уведомления: выкл" else "Уведомления: вкл") },
                    onClick = {
                        moreMenuOpen = false
                        if (busy) return@DropdownMenuItem
                        val newState = !notificationsState
                        busy = true
                        scope.launch {
                            // No optimistic update: notificationsState flips only after
                            // blogSetNotifications returns, so a failure leaves the label
                            // unchanged.
                            try {
                                ApiEndpoints.blogSetNotifications(blog_id, newState)
                                notificationsState = newState
                                on_state_change(true, newState)
                            } catch (e: Exception) {
                                // Rethrows if the scope was cancelled, so leaving the screen
                                // mid-request shows no toast.
                                ensureActive()
                                Toast.makeText(context, "Не удалось изменить уведомления", Toast.LENGTH_SHORT).show()
                            } finally {
                                busy = false
                            }
                        }
                    },
                )
                DropdownMenuItem(
                    text = { Text("Отписаться") },
                    onClick = {
                        moreMenuOpen = false
                        unsubscribeConfirmOpen = true
                    },
                )
            }
        }
    }

    // Подтверждение отписки.
    if (unsubscribeConfirmOpen) {
        // Placed outside the subscribed branch, so the dialog can be shown regardless of which
        // button variant is on screen.
        AlertDialog(
            onDismissRequest = { unsubscribeConfirmOpen = false },
            confirmButton = {
                TextButton(onClick = {
                    unsubscribeConfirmOpen = false
                    if (busy) return@TextButton
                    busy = true
                    scope.launch {
                        try {
                            ApiEndpoints.blogUnsubscribe(blog_id)
                            subscribedState = false
                            // Notifications are cleared along with the subscription, and the
                            // caller gets (false, false); the next recomposition shows the plain
                            // subscribe button again.
                            notificationsState = false
                            on_state_change(false, false)
                        } catch (e: Exception) {
                            ensureActive()
                            Toast.makeText(context, "Не удалось отписаться", Toast.LENGTH_SHORT).show()
                        } finally {
                            busy = false
                        }
                    }
                }) { Text("Отписаться") }
            },
            dismissButton = {
                TextButton(onClick = { unsubscribeConfirmOpen = false }) { Text("Отмена") }
            },
            title = { Text("Отписаться от блога?") },
            text = { androidx.compose.material3.Text("Публикации больше не появятся в ленте.") },
        )
    }

    // Сервер при подписке запросил дату рождения — спрашиваем её сразу.
    if (birthDateNoticeOpen) {
        // Opened only from the subscribe handler when the response sets birth_date_modal_required;
        // dismissing it with "Позже" or outside the dialog sends nothing.
        AlertDialog(
            onDismissRequest = { birthDateNoticeOpen = false },
            confirmButton = {
                TextButton(onClick = {
                    birthDateNoticeOpen = false
                    // Открываем нативный DatePicker: по умолчанию сегодня − 18 лет, диапазон от 1900 до сегодня.
                    val cal = java.util.Calendar.getInstance()
                    val maxYear = cal.get(java.util.Calendar.YEAR) - 18
                    val maxDate = cal.timeInMillis
                    val minCal = java.util.Calendar.getInstance().apply {
                        set(1900, 0, 1)
                    }
                    val dlg = android.app.DatePickerDialog(
                        context,
                        { _, y, m, d ->
                            val isoDate = "%04d-%02d-%02d".format(y, m + 1, d)
                            // The result is not reflected in this button's state; failures are
                            // shown as a toast.
                            scope.launch {
                                // The picker reports a zero-based month, so the callback adds one
                                // before formatting: choosing 5 January 2000 gives y=2000, m=0,
                                // d=5 and sends "2000-01-05". The picker limits selection to
                                // between 1 January 1900 and the current moment.
                                try {
                                    ApiEndpoints.profileSetBirthDate(isoDate)
                                } catch (e: Exception) {
                                    ensureActive()
                                    Toast.makeText(context, "Не удалось сохранить дату рождения", Toast.LENGTH_LONG).show()
                                }
                            }
                        },
                        maxYear,
                        maxYear.let { cal.get(java.util.Calendar.MONTH) },
                        cal.get(java.util.Calendar.DAY_OF_MONTH),
                    )
                    dlg.datePicker.maxDate = maxDate
                    dlg.datePicker.minDate = minCal.timeInMillis
                    dlg.show()
                }) { Text("Указать дату") }
            },
            dismissButton = {
                TextButton(onClick = { birthDateNoticeOpen = false }) { Text("Позже") }
            },
            title = { Text("Нужна дата рождения") },
            text = { androidx.compose.material3.Text("Этот блог закрыт по дате рождения. Указание корректной даты обязательно для доступа.") },
        )
    }

}
