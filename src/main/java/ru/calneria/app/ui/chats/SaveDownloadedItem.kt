package ru.calneria.app.ui.chats

import android.content.Context
import kotlinx.coroutines.CoroutineScope

/** Сохраняет байты файла в «Загрузки» под именем [name]. */
internal suspend fun CoroutineScope.saveDownloadedItem(
    ctx: Context, name: String, bytes: ByteArray,
) {
    // Hands the same arguments straight to saveToDownloads, unchanged.
    saveToDownloads(ctx, name, bytes)
}
