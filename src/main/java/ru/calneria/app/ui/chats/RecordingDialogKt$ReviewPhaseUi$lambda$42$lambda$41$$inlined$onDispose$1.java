/*
 * Releases the media player held in a Compose state when its disposable effect is disposed,
 * reading the state at that moment rather than capturing the player earlier.
 */
package ru.calneria.app.ui.chats;

import android.media.MediaPlayer;

import androidx.compose.runtime.DisposableEffectResult;
import androidx.compose.runtime.MutableState;

public final class RecordingDialogKt$ReviewPhaseUi$lambda$42$lambda$41$$inlined$onDispose$1
        implements DisposableEffectResult {
    final MutableState mediaPlayerState;

    public RecordingDialogKt$ReviewPhaseUi$lambda$42$lambda$41$$inlined$onDispose$1(MutableState mediaPlayerState) {
        this.mediaPlayerState = mediaPlayerState;
    }

    @Override
    public void dispose() {
        // Releasing the player is best-effort; failures are ignored.
        try {
            // The cast sits inside the try, so a value of another type is ignored too; null means
            // nothing to release.
            MediaPlayer mediaPlayer = (MediaPlayer) mediaPlayerState.getValue();
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
        } catch (Exception ignored) {
        }
    }
}
