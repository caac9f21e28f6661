/*
 * Reads the voice recording on the IO dispatcher, deletes the file, then sends the bytes,
 * duration, waveform and optional reply id through the view model.
 */
package ru.calneria.app.ui.chats

import android.content.Context
import android.widget.Toast

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendVoiceRecording(file: File, viewModel: ChatViewModel, chatId: String, durationMs: Int, waveform: List<Float>, replyIdVoice: String?, context: Context) {
    try {
        val bytes = withContext(Dispatchers.IO) {
            file.readBytes()
        }
        try {
            file.delete()
        } catch (_: Exception) {
        }
        viewModel.sendVoiceMessage(chatId, bytes, durationMs, waveform, replyIdVoice)
    } catch (e: Exception) {
        // A read or send failure shows a short toast with the exception message.
        Toast.makeText(context, "Ошибка отправки: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
