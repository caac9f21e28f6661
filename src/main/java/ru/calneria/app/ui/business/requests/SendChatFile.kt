/*
 * Uploads file bytes as Base64 to a request's chat, reloads messages on success and always reports
 * the outcome through onDone.
 */
package ru.calneria.app.ui.business.requests

import android.util.Base64

import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

import ru.calneria.app.transport.TransportManager

private suspend fun RequestsViewModel.sendChatFile(
    bytes: ByteArray,
    requestId: String,
    fileName: String,
    mimeType: String,
    onDone: (Boolean, String?) -> Unit
) {
    try {
        val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
        val data = TransportManager.api.reqChatSendFile(
            requestId.toLongOrNull() ?: 0L,
            fileName,
            mimeType,
            b64
        )
        // Success needs the ok value's content to be exactly "true".
        val ok = data["ok"]?.jsonPrimitive?.contentOrNull == "true"
        if (ok) loadMessages(requestId)
        val err = data["error"]?.jsonPrimitive?.contentOrNull
        onDone(ok, err)
    } catch (e: Exception) {
        // Failures still call onDone, so the caller always gets one result.
        onDone(false, e.message)
    }
}
