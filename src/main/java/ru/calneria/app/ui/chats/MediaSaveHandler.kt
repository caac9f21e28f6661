/*
 * Downloads a media item's bytes by id on the IO dispatcher, then inserts a new image entry into
 * the shared gallery and writes the bytes into it. The work is launched in the caller's scope, so
 * invoke returns at once and the outcome arrives later as a toast. Any exception from the
 * download, the insert or the write is caught and shown as an error toast with its message.
 */
package ru.calneria.app.ui.chats

import android.content.ContentValues
import android.content.Context
import android.provider.MediaStore
import android.widget.Toast

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ru.calneria.app.data.api.ApiEndpoints

/** Saves media file from server to device gallery. */
internal class MediaSaveHandler(
    private val scope: CoroutineScope,
    private val context: Context,
) : (String) -> Unit {
    override fun invoke(mediaId: String) {
        scope.launch {
            try {
                val bytes = withContext(Dispatchers.IO) {
                    ApiEndpoints.downloadMediaBytes(mediaId)
                }
                val cv = ContentValues().apply {
                    // The current millisecond count keeps file names distinct between saves, and
                    // the type is always declared as WebP whatever bytes were downloaded.
                    put(MediaStore.Images.Media.DISPLAY_NAME, "calneria_${System.currentTimeMillis()}.webp")
                    put(MediaStore.Images.Media.MIME_TYPE, "image/webp")
                }
                val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv)
                // A null URI or stream means nothing was written, so it is reported as a failure.
                uri?.let { context.contentResolver.openOutputStream(it)?.use { out -> out.write(bytes) } }
                    ?: throw IllegalStateException("Не удалось сохранить файл")
                Toast.makeText(context, "Сохранено", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(context, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
