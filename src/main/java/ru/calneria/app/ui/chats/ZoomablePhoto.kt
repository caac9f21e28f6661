package ru.calneria.app.ui.chats

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer

/** Фото из чата на весь экран; щипок увеличивает, [onZoomChanged] сообщает, увеличено ли оно. */
@Composable
internal fun ZoomablePhoto(photoId: String, isCurrentPage: Boolean, onZoomChanged: (Boolean) -> Unit) {
    var image by remember(photoId) { mutableStateOf<ImageBitmap?>(null) }
    var failed by remember(photoId) { mutableStateOf(false) }
    var scale by remember(photoId) { mutableFloatStateOf(1f) }
    LaunchedEffect(photoId) {
        val bytes = runCatching { fetchMediaBytes(photoId) }.getOrNull()
        image = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
        failed = image == null
    }
    // Ушедшая страница возвращается к исходному масштабу.
    LaunchedEffect(isCurrentPage) { if (!isCurrentPage) { scale = 1f; onZoomChanged(false) } }
    val state = rememberTransformableState { zoom, _, _ ->
        scale = (scale * zoom).coerceIn(1f, 5f)
        onZoomChanged(scale > 1f)
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        val img = image
        when {
            img != null -> Image(
                bitmap = img,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().graphicsLayer(scaleX = scale, scaleY = scale).transformable(state),
            )
            failed -> Text("Не удалось загрузить фото", color = Color.White)
            else -> CircularProgressIndicator()
        }
    }
}
