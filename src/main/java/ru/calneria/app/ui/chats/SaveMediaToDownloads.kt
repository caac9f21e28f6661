package ru.calneria.app.ui.chats

/** Downloads an attachment to the public Downloads folder, reporting via a Toast. */
internal suspend fun saveMediaToDownloads(
    media: ru.calneria.app.data.api.MediaInfo,
    context: android.content.Context,
) {
    try {
        // Only the download runs on the IO dispatcher, and the Toasts below run in the caller's
        // context.
        val bytes = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            ru.calneria.app.data.api.ApiEndpoints.downloadMediaBytes(
                if (media.id.isNotEmpty()) media.id else media.url,
            )
        }
        val dir = android.os.Environment.getExternalStoragePublicDirectory(
            android.os.Environment.DIRECTORY_DOWNLOADS,
        )
        // Keep only the last path segment so the file stays inside Downloads.
        java.io.File(dir, java.io.File(media.filename).name).writeBytes(bytes)
        android.widget.Toast.makeText(context, "Скачано: ${media.filename}", android.widget.Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        if (e is kotlinx.coroutines.CancellationException) throw e
        // Any failure, in the download or the write, is shown here instead of reaching the caller.
        android.widget.Toast.makeText(context, "Ошибка: ${e.message}", android.widget.Toast.LENGTH_SHORT).show()
    }
}
