/*
 * Draws a voice message's amplitudes as a row of bars, 32 dp tall and centered vertically,
 * coloring bars up to the playback fraction differently. When onSeek is given, a tap reports its x
 * position as a 0..1 fraction of the width.
 */
package ru.calneria.app.ui.chats

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

/**
 * Рисует waveform голосового сообщения.
 * Полосы прослушанной части рисуются цветом playedColor, остальные — unplayedColor.
 */
@Composable
fun VoiceWaveform(
    waveform: List<Float>,
    progress: Float,
    playedColor: Color = MaterialTheme.colorScheme.primary,
    unplayedColor: Color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.3f),
    onSeek: ((Float) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // The floor of 1 keeps the division below finite when waveform is empty, and then nothing is
    // drawn.
    val barCount = waveform.size.coerceAtLeast(1)

    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(32.dp)
            .then(
                if (onSeek != null) {
                    Modifier.pointerInput(Unit) {
                        detectTapGestures { offset ->
                            val fraction = (offset.x / size.width).coerceIn(0f, 1f)
                            onSeek(fraction)
                        }
                    }
                } else Modifier
            )
    ) {
        // Each bar gets a slot of width/barCount, split 60% bar and 40% gap: 300 px with 50 bars
        // gives 3.6 px bars and 2.4 px gaps.
        val barWidth = size.width / barCount * 0.6f
        val barGap = size.width / barCount * 0.4f
        val maxHeight = size.height

        waveform.forEachIndexed { index, amplitude ->
            val barHeight = (amplitude * maxHeight).coerceAtLeast(2f)
            val x = index * (barWidth + barGap)
            // With 50 bars and progress 0.1, bars 0 to 5 count as played, since 5/50 <= 0.1.
            val isPlayed = index.toFloat() / barCount <= progress

            // Bars with low or zero amplitude get a height of at least 2 px, so they stay visible,
            // centered on the mid-line.
            drawRect(
                color = if (isPlayed) playedColor else unplayedColor,
                topLeft = Offset(x, (maxHeight - barHeight) / 2),
                size = Size(barWidth.coerceAtLeast(2f), barHeight),
            )
        }
    }
}
