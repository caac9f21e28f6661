/*
 * Downloads an image by id and writes it into the shared image collection through MediaStore,
 * showing a toast on success or with the error message.
 */
package ru.calneria.app.ui.chats

import android.content.Context

internal suspend fun saveImageToGallery(context: Context, currentId: String) {
  try {
    val bytes = fetchMediaBytes(currentId)
    val contentValues =
        android.content.ContentValues().apply {
          // A millisecond timestamp gives each save a different display name.
          put(
              android.provider.MediaStore.MediaColumns.DISPLAY_NAME,
              "calneria_${System.currentTimeMillis()}.webp",
          )
          put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "image/webp")
        }
    val uri =
        context.contentResolver.insert(
            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            contentValues,
        )
    val written =
        uri?.let { context.contentResolver.openOutputStream(it)?.use { os -> os.write(bytes) } }
    // written is null when insert returns no Uri or no stream opens, so both cases end in the
    // error toast.
    if (written == null) throw java.io.IOException("Не удалось сохранить изображение")
    android.widget.Toast.makeText(context, "Сохранено в галерею", android.widget.Toast.LENGTH_SHORT)
        .show()
  } catch (e: Exception) {
    // Cancellation is rethrown so the coroutine stops without showing an error toast.
    if (e is kotlinx.coroutines.CancellationException) throw e
    android.widget.Toast.makeText(
            context,
            "Ошибка: ${e.message}",
            android.widget.Toast.LENGTH_SHORT,
        )
        .show()
  }
}
