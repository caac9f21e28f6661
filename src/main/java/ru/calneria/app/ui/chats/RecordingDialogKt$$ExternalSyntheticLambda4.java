/*
 * Holds a fixed set of values and, when invoked with a composer and integer flags, forwards them
 * to one function in RecordingDialogKt. The constructor stores each argument in a final field, and
 * invoke passes them in the same order followed by the cast composer and flags, so repeated calls
 * reuse identical captured values.
 */
package ru.calneria.app.ui.chats;

import androidx.compose.runtime.Composer;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

import ru.calneria.app.video.CircleRecorder;

public final class RecordingDialogKt$$ExternalSyntheticLambda4 implements Function2 {
    public final String text;
    public final long color1;
    public final long color2;
    public final long color3;
    public final long color4;
    /**
     * Both recorders are only stored and forwarded here; this class never calls them.
     */
    public final VoiceRecorder voiceRecorder;
    public final CircleRecorder circleRecorder;
    public final String secondText;
    public final Function3 onResult;
    public final Function2 onEvent;
    public final Function0 onDismiss;
    public final Function1 onRecordingStateChanged;
    /**
     * These three integers are passed through untouched; nothing here reads or changes them.
     */
    public final int changed;
    public final int changed1;
    public final int defaultFlags;

    public RecordingDialogKt$$ExternalSyntheticLambda4(String text, long color1, long color2, long color3,
            long color4, VoiceRecorder voiceRecorder, CircleRecorder circleRecorder, String secondText,
            Function3 onResult, Function2 onEvent, Function0 onDismiss, Function1 onRecordingStateChanged,
            int changed, int changed1, int defaultFlags) {
        this.text = text;
        this.color1 = color1;
        this.color2 = color2;
        this.color3 = color3;
        this.color4 = color4;
        this.voiceRecorder = voiceRecorder;
        this.circleRecorder = circleRecorder;
        this.secondText = secondText;
        this.onResult = onResult;
        this.onEvent = onEvent;
        this.onDismiss = onDismiss;
        this.onRecordingStateChanged = onRecordingStateChanged;
        this.changed = changed;
        this.changed1 = changed1;
        this.defaultFlags = defaultFlags;
    }

    @Override
    public final Object invoke(Object composer, Object changedFlags) {
        // The casts throw ClassCastException if the first argument is not a Composer or the second
        // is not an Integer; the boxed Integer is handed on as is.
        return RecordingDialogKt.$r8$lambda$U29pVA_vfGpbhAfBuZOehQim674(text, color1, color2, color3, color4,
                voiceRecorder, circleRecorder, secondText, onResult, onEvent, onDismiss, onRecordingStateChanged,
                changed, changed1, defaultFlags, (Composer) composer, (Integer) changedFlags);
    }
}
