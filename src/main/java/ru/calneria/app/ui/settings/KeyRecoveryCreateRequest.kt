/*
 * Submits a recovery request for an organisation and acts on the reply: on success it closes the
 * create form, clears the note and reloads the list; on failure it only shows a toast, so the form
 * and note stay for a retry.
 */
package ru.calneria.app.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.transport.TransportManager

/** Подать заявку на восстановление ключа; пустая заметка отправляется как null. */
internal suspend fun keyRecoveryCreateRequest(
    orgId: String,
    noteText: String,
    ctx: Context,
    showCreate: MutableState<Boolean>,
    noteState: MutableState<String>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    disabled: MutableState<Boolean>,
    items: MutableState<List<RecoveryAttempt>>,
) {
    try {
        // A note of only spaces is not empty, so it is sent as typed.
        val resp = TransportManager.api.keyRecoveryCreate(
            orgId,
            noteText.ifEmpty { null },
        )
        // Success needs "ok" to read as boolean true; a missing, null or false value takes the
        // error branch, and a non-primitive value throws into the catch below.
        if (resp["ok"]?.jsonPrimitive?.booleanOrNull == true) {
            Toast.makeText(ctx, "Заявка подана", Toast.LENGTH_SHORT).show()
            showCreate.value = false
            noteState.value = ""
            reloadKeyRecovery(scope, orgId, ctx, loading, disabled, items)
        } else {
            val err = resp["error"]?.jsonPrimitive?.contentOrNull ?: "ошибка"
            Toast.makeText(ctx, "Не удалось: $err", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        Toast.makeText(ctx, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
