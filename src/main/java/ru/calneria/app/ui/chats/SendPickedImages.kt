package ru.calneria.app.ui.chats

// ─── Sending picked images ───────────────────────────────────────────────────

/**
 * Forwards every selected image URI to [ChatViewModel.sendMediaMessage], reading
 * bytes via the content resolver. All images share one [mediaGroupId] so a single
 * picker selection forms an album; only the first carries the
 * reply-to link. Errors per-file are swallowed.
 */
internal fun sendPickedImages(
    uris: List<android.net.Uri>,
    context: android.content.Context,
    replyId: String?,
    viewModel: ChatViewModel,
    chatId: String,
    mediaGroupId: String?,
) {
    // Marks the first image actually read, so the reply link goes to one message only, even if
    // earlier URIs fail.
    var first = true
    uris.forEach { picked ->
        try {
            val resolver = context.contentResolver
            val mimeType = resolver.getType(picked) ?: "image/jpeg"
            // A missing cursor, an empty cursor or an absent DISPLAY_NAME column all fall back to
            // a fixed name.
            val displayName = resolver
                .query(picked, null, null, null, null)
                ?.use { c ->
                    if (c.moveToFirst()) {
                        val idx = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                        if (idx >= 0) c.getString(idx) else null
                    } else null
                } ?: "image.jpg"
            // A null stream skips this URI without using up the reply link.
            val bytes = resolver.openInputStream(picked)?.use { it.readBytes() } ?: return@forEach
            val reply = if (first) replyId else null
            first = false
            viewModel.sendMediaMessage(chatId, bytes, displayName, mimeType, replyTo = reply, mediaGroupId = mediaGroupId)
        } catch (_: Exception) { /* skip unreadable */ }
    }
}
