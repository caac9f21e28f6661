/*
 * Plays a video file into a TextureView through a MediaPlayer and crops the picture so it fills
 * the view. The player is built only once the view's surface is available. It is held in Compose
 * state so the update block can start, pause, loop and mute it on each recomposition. It is
 * released when the file path changes or when the surface is destroyed. Changes to the video size
 * and to the view size both feed applyCenterCrop, and a wrapper forwards completion only while
 * looping is off.
 */
package ru.calneria.app.ui.chats

import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.view.Surface
import android.view.TextureView

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

import java.io.File

import ru.calneria.app.util.DebugLog

/**
 * Player для round video-файлов. TextureView + MediaPlayer
 * на чистом android.media.* (без зависимостей от ExoPlayer). File-first.
 *
 * Ключ жизни player'а = абсолютный путь файла. Новый файл → полный release +
 * пересоздание. Смена только muted/isLooping/playing → обновляем существующий
 * player, не пересоздавая.
 *
 * Центр-кроп: setTransform + Matrix.setScale центр-кропит content.
 *
 * Жизненный цикл:
 *   surfaceTextureAvailable → создаём player, подключаем surface.
 *   dispose / surfaceTextureDestroyed → release player.
 */
@Composable
fun CircleVideoPlayer(
    file: File,
    playing: Boolean,
    isLooping: Boolean,
    muted: Boolean,
    modifier: Modifier = Modifier,
    onCompletion: () -> Unit = {},
) {
    // Null until onSurfaceTextureAvailable builds the player and again after any release; update
    // skips all work while it is null.
    var player by remember { mutableStateOf<MediaPlayer?>(null) }
    // Last reported video dimensions; (0, 0) means unknown, so onSurfaceTextureSizeChanged does
    // not recrop before the first size event.
    var videoSize by remember { mutableStateOf(0 to 0) }
    // Ключимся по абсолютному пути — dispose/recreate происходит
    // ровно тогда, когда меняется файл для воспроизведения.
    val filePath = file.absolutePath

    DisposableEffect(filePath) {
        // Releases the previous file's player when the path changes or the composable leaves,
        // swallowing release errors and clearing the field so update cannot reach a released
        // player.
        onDispose {
            try { player?.release() } catch (_: Exception) {}
            player = null
        }
    }

    // A new file gets a new TextureView, whose surface callback creates the player for it.
    key(filePath) {
        AndroidView(
            modifier = modifier,
            factory = { ctx ->
                TextureView(ctx).apply textureView@{
                    surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                        override fun onSurfaceTextureAvailable(
                            surface: SurfaceTexture, width: Int, height: Int,
                        ) {
                            try {
                                val mp = MediaPlayer().apply {
                                    // The output surface is attached before prepareAsync so
                                    // decoded frames render into this view.
                                    setSurface(Surface(surface))
                                    setDataSource(file.absolutePath)
                                    setOnVideoSizeChangedListener { _, w, h ->
                                        videoSize = w to h
                                        applyCenterCrop(this@textureView, w, h)
                                    }
                                    // Looping, volume and start are applied only once preparation
                                    // finishes, because starting before the prepared state is not
                                    // allowed; later prop changes go through update instead.
                                    setOnPreparedListener { pl ->
                                        pl.isLooping = isLooping
                                        pl.setVolume(if (muted) 0f else 1f, if (muted) 0f else 1f)
                                        if (playing) {
                                            try { pl.start() } catch (_: Exception) {}
                                        }
                                    }
                                    setOnCompletionListener { onCompletion() }
                                    // Returning false leaves the error unhandled, so MediaPlayer
                                    // goes on to call the completion listener as well.
                                    setOnErrorListener { _, what, extra ->
                                        DebugLog.add(
                                            "CIRCLE-PLAYER",
                                            "MediaPlayer error what=" + what + " extra=" + extra +
                                                " file=" + file.name,
                                        )
                                        false
                                    }
                                    prepareAsync()
                                }
                                // Stored right after prepareAsync, so update can see the player
                                // before it is prepared, which is why each call there is wrapped
                                // in try.
                                player = mp
                            } catch (e: Exception) {
                                DebugLog.add(
                                    "CIRCLE-PLAYER",
                                    "init failed: " + e.message,
                                )
                                player = null
                            }
                        }

                        override fun onSurfaceTextureSizeChanged(
                            surface: SurfaceTexture, width: Int, height: Int,
                        ) {
                            // Пересчитываем центр-кроп при изменении viewport
                            val (vw, vh) = videoSize
                            if (vw > 0 && vh > 0) applyCenterCrop(this@textureView, vw, vh)
                        }

                        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                            try { player?.release() } catch (_: Exception) {}
                            player = null
                            // Returning true lets the TextureView release the SurfaceTexture
                            // itself.
                            return true
                        }

                        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
                            // no-op
                        }
                    }
                }
            },
            update = { tv ->
                val mp = player ?: return@AndroidView
                try {
                    // Checking isPlaying first keeps repeated recompositions from restarting or
                    // re-pausing the player.
                    if (playing && !mp.isPlaying) mp.start()
                    else if (!playing && mp.isPlaying) mp.pause()
                } catch (_: Exception) {}
                // Согласовываем остальные параметры воспроизведения
                // с актуальными prop'ами без пересоздания плеера.
                try { mp.isLooping = isLooping } catch (_: Exception) {}
                val vol = if (muted) 0f else 1f
                try { mp.setVolume(vol, vol) } catch (_: Exception) {}
            },
        )
    }
}

private fun applyCenterCrop(tv: TextureView, videoW: Int, videoH: Int) {
    val viewW = tv.width.toFloat()
    val viewH = tv.height.toFloat()
    // A view not yet laid out or an unknown video size would give a zero or infinite ratio, so no
    // transform is set.
    if (viewW == 0f || viewH == 0f || videoW == 0 || videoH == 0) return
    val viewAspect = viewW / viewH
    val videoAspect = videoW.toFloat() / videoH.toFloat()
    val matrix = Matrix()
    // Центр-кроп: масштабируем content так чтобы покрыл viewport, излишек
    // обрезается.
    val sx: Float
    val sy: Float
    // For example, a 400x400 view (aspect 1) with a 640x480 video (aspect 1.333) takes this branch
    // and gets sx = 1.333. Scaled about the centre (200, 200), the picture spans about 533 px, so
    // about 67 px are cut from each side.
    if (videoAspect > viewAspect) {
        // Видео шире чем viewport — растягиваем по X, Y без изменений
        sx = videoAspect / viewAspect
        sy = 1f
    } else {
        sx = 1f
        sy = viewAspect / videoAspect
    }
    // The TextureView already stretches each frame to its own size. Scaling one axis by the ratio
    // of aspects restores the video's proportions, and pivoting at the centre keeps the crop
    // symmetric.
    matrix.setScale(sx, sy, viewW / 2f, viewH / 2f)
    tv.setTransform(matrix)
}

@Composable
fun CircleVideoPlayerWithSoftLoop(
    file: File,
    playing: Boolean,
    isLooping: Boolean,
    muted: Boolean,
    modifier: Modifier = Modifier,
    onCompletion: () -> Unit = {},
) {
    // Обычный wrapper — вызывает внутренний player и передаёт completion
    // callback только когда loop выключен.
    var state by remember { mutableStateOf<Any?>(null) }
    // The inner player still receives isLooping and loops by itself; the filter only stops
    // completion events reaching the caller while looping is on.
    CircleVideoPlayer(
        file = file,
        playing = playing,
        isLooping = isLooping,
        muted = muted,
        modifier = modifier,
        onCompletion = {
            if (!isLooping) onCompletion()
        },
    )
}
