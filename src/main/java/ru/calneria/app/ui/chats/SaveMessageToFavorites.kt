package ru.calneria.app.ui.chats

import android.content.Context
import android.widget.Toast

import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.data.api.MessageItem

suspend fun saveMessageToFavorites(msg: MessageItem, context: Context) {
    // Every failure is dropped silently; only the text is saved, and the toast appears only on
    // success.
    try { ApiEndpoints.saveToFavorites(msg.text); try { Toast.makeText(context, "Сохранено в Избранное", Toast.LENGTH_SHORT).show() } catch (_: Exception) {} }
    catch (_: Exception) {}
}
