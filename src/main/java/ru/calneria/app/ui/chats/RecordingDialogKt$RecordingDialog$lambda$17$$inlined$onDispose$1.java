/*
 * Cleanup run when its disposable effect is disposed: it reports that recording has stopped, then
 * cancels both recorders and unbinds the circle recorder, all captured by the constructor.
 */
package ru.calneria.app.ui.chats;

import androidx.compose.runtime.DisposableEffectResult;

import kotlin.jvm.functions.Function1;

import ru.calneria.app.video.CircleRecorder;

public final class RecordingDialogKt$RecordingDialog$lambda$17$$inlined$onDispose$1 implements DisposableEffectResult {
    final Function1 onRecordingStateChanged;
    final VoiceRecorder voiceRecorder;
    final CircleRecorder circleRecorder;

    public RecordingDialogKt$RecordingDialog$lambda$17$$inlined$onDispose$1(Function1 onRecordingStateChanged,
            VoiceRecorder voiceRecorder, CircleRecorder circleRecorder) {
        this.onRecordingStateChanged = onRecordingStateChanged;
        this.voiceRecorder = voiceRecorder;
        this.circleRecorder = circleRecorder;
    }

    @Override
    public void dispose() {
        // This call sits outside any try block, so an exception from the callback skips all
        // recorder cleanup below.
        onRecordingStateChanged.invoke(false);
        // Each cleanup step is best-effort; failures are ignored.
        try {
            voiceRecorder.cancel();
        } catch (Exception ignored) {
        }
        // Each step has its own try, so one failure still lets later steps run; only Exception is
        // caught.
        try {
            circleRecorder.cancel();
        } catch (Exception ignored) {
        }
        try {
            circleRecorder.unbind();
        } catch (Exception ignored) {
        }
    }
}
