package ru.calneria.app.ui.chats

import ru.calneria.app.data.repository.FavoritesRepository

/**
 * Сохраняет текущее медиа в «Избранное» и показывает Toast с результатом.
 * Если автор запретил сохранение или квота переполнена —
 * показываем соответствующее сообщение.
 */
internal suspend fun saveMediaToFavorites(cur: MediaItem, ctx: android.content.Context) {
    // Falls back to the item id when fileId is empty, so ref is empty only if both are.
    val ref = cur.fileId.ifEmpty { cur.id }
    val createdAtMs = cur.createdAt
    val r = FavoritesRepository.addItem(
        kind        = "image",
        originalId  = ref,
        originalSentAt = createdAtMs,
        bytesEstimate = 200_000L,
    )
    handleAddResult(ctx, r, successText = "Сохранено")
}

/** Toast с результатом добавления в «Избранное». */
internal fun handleAddResult(ctx: android.content.Context, r: Result<String>, successText: String = "Сохранено в Избранное") {
    if (r.isSuccess) {
        android.widget.Toast.makeText(ctx, successText, android.widget.Toast.LENGTH_SHORT).show()
    } else {
        val msg = r.exceptionOrNull()?.message.orEmpty()
        // Failures are matched by substring of the exception message; anything else shows the raw
        // message, which may be empty.
        val text = when {
            msg.contains("forbidden_by_author") -> "Автор запретил сохранение"
            msg.contains("quota_exceeded")      -> "Облачная квота переполнена"
            else                                -> "Ошибка: $msg"
        }
        android.widget.Toast.makeText(ctx, text, android.widget.Toast.LENGTH_SHORT).show()
    }
}
