package ru.calneria.app.ui.chats

import android.content.Context
import android.widget.Toast
import kotlin.coroutines.cancellation.CancellationException

import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.data.api.MessageItem

suspend fun saveMessageToFavorites(msg: MessageItem, context: Context) {
    // A failure shows a short error toast; only the text is saved, and the success toast appears
    // only on success.
    try { ApiEndpoints.saveToFavorites(msg.text); try { Toast.makeText(context, "Сохранено в Избранное", Toast.LENGTH_SHORT).show() } catch (_: Exception) {} }
    catch (e: CancellationException) { throw e }
    catch (_: Exception) { try { Toast.makeText(context, "Не удалось сохранить в Избранное", Toast.LENGTH_SHORT).show() } catch (_: Exception) {} }
}
