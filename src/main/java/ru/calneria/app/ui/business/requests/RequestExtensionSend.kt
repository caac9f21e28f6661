/*
 * Builds a suspend action that sends a timer extension request for requestId and min, shows a
 * success toast and then calls onSent; any exception shows its message in a toast instead and
 * skips onSent.
 */
package ru.calneria.app.ui.business.requests

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import ru.calneria.app.transport.TransportManager

internal fun requestExtensionSend(
    requestId: String,
    min: Int,
    context: Context,
    onSent: () -> Unit,
    reasonState: MutableState<String>,
): suspend () -> Unit = {
    try {
        // A blank reason is passed as null, so whitespace-only input sends no reason at all.
        TransportManager.api.reqTimerRequestExtension(
            requestId,
            min,
            requestExtensionReason(reasonState).ifBlank { null },
        )
        Toast.makeText(context, "Запрос отправлен", Toast.LENGTH_SHORT).show()
        onSent()
    } catch (e: Exception) {
        Toast.makeText(context, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
