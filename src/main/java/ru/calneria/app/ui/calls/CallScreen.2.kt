package ru.calneria.app.ui.calls

import android.app.Activity
import android.content.Context
import android.view.Window
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.camera.view.PreviewView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleOwner

// Result of the camera permission request: remembers the answer and turns video on once granted.
private fun onCameraPermissionResult(
    context: Context,
    model: CallViewModel,
    cameraPermissionGranted: MutableState<Boolean>,
    granted: Boolean
) {
    // A denial is stored too, so the next video tap asks again.
    cameraPermissionGranted.value = granted
    if (!granted) {
        Toast.makeText(context, "Нужен доступ к камере", Toast.LENGTH_SHORT).show()
    } else {
        model.requestVideoOn()
    }
}

// Keeps the screen on while any camera is active.
private fun DisposableEffectScope.keepScreenOnWhileCameraOn(
    activity: Activity?,
    anyCameraOn: State<Boolean>
): DisposableEffectResult {
    val window: Window? = activity?.window
    if (anyCameraOn.value) {
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    } else {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
    // Disposal always clears the flag, so keep-screen-on does not outlive this effect when it is
    // re-run or leaves composition.
    return onDispose { window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
}

private fun onSwitchCameraClick(
    previewViewState: MutableState<PreviewView?>,
    model: CallViewModel,
    context: Context,
    lifecycleOwner: LifecycleOwner
) {
    val previewView = previewViewState.value
    // Does nothing until the preview view exists.
    if (previewView != null) {
        model.switchCamera(context, lifecycleOwner, previewView)
    }
}

// Rejecting is ignored while an accept is already in progress.
private fun onRejectClick(model: CallViewModel, callId: String, acceptInProgress: MutableState<Boolean>) {
    if (!acceptInProgress.value) {
        model.rejectCall(callId)
    }
}

// Accepts only once; further clicks are ignored.
private fun onAcceptClick(model: CallViewModel, callId: String, acceptInProgress: MutableState<Boolean>) {
    if (acceptInProgress.value) {
        return
    }
    // Set before acceptCall so a second tap is ignored. It is never reset here, so reject stays
    // blocked from then on.
    acceptInProgress.value = true
    model.acceptCall(callId)
}

private fun onToggleMute(model: CallViewModel, isMuted: MutableState<Boolean>) {
    // Mute state comes from the model's return value, not a local flip.
    isMuted.value = model.toggleMute()
}

private fun onToggleSpeaker(model: CallViewModel, isSpeaker: MutableState<Boolean>) {
    // Speaker is flipped locally first, and the new value is passed on.
    isSpeaker.value = !isSpeaker.value
    model.setSpeaker(isSpeaker.value)
}

// Video is refused on a slow connection; otherwise toggles video, asking for the camera permission first if needed.
private fun onVideoClick(
    slowConnection: Boolean,
    context: Context,
    model: CallViewModel,
    cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    videoActive: State<Boolean>,
    cameraPermissionGranted: MutableState<Boolean>
) {
    // Checked first, so on a slow connection this button neither starts nor stops video.
    if (slowConnection) {
        Toast.makeText(context, "На медленном соединении видео недоступно", Toast.LENGTH_SHORT).show()
        return
    }
    if (videoActive.value) {
        model.stopVideo()
    } else if (!cameraPermissionGranted.value) {
        cameraPermissionLauncher.launch("android.permission.CAMERA")
    } else {
        model.requestVideoOn()
    }
}

private fun onEndCall(model: CallViewModel, callId: String) {
    model.endCall(callId)
}
