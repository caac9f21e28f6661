/*
 * Renders call settings as a lazy list of six sections: presets, video quality, camera, sound,
 * privacy and notifications. Every setting row except the last is tied to one state flow of
 * CallSettingsViewModel. The screen collects each flow into Compose state at the top, then hands
 * that State together with the view model to a row factory. The factory returns the row's content
 * lambda, which is run with the item scope. A shared toggle row with a hint dialog is defined
 * below for rows that need an explanation.
 */
package ru.calneria.app.ui.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

/** Настройки звонков: пресеты, видео, камера, звук, приватность и уведомления. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CallSettingsScreen(onBack: () -> Unit, vm: CallSettingsViewModel = viewModel()) {
    // Used only by the notification categories row at the end of the list.
    val context = LocalContext.current
    // Eighteen flows are collected here, and each row factory is given the State object rather
    // than its current value.
    val preset = vm.preset.collectAsState()
    val lowerOnMetered = vm.lowerOnMetered.collectAsState()
    val resolution = vm.resolution.collectAsState()
    val fps = vm.fps.collectAsState()
    val bitrateCap = vm.bitrateCap.collectAsState()
    val autoAdapt = vm.autoAdapt.collectAsState()
    val autoCamera = vm.autoCamera.collectAsState()
    val mirrorSelf = vm.mirrorSelf.collectAsState()
    val defaultCamera = vm.defaultCamera.collectAsState()
    val echoCancel = vm.echoCancel.collectAsState()
    val noiseSuppress = vm.noiseSuppress.collectAsState()
    val micGain = vm.micGain.collectAsState()
    val audioQuality = vm.audioQuality.collectAsState()
    val audioOutput = vm.audioOutput.collectAsState()
    val preferRawPcm = vm.preferRawPcm.collectAsState()
    val whoCanCall = vm.whoCanCall.collectAsState()
    val showOnLockscreen = vm.showOnLockscreen.collectAsState()
    val maskVideoType = vm.maskVideoType.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(title = callSettingsTitle, navigationIcon = { BackIconButtonContent(onBack)() })
        },
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            // Headers and dividers are prebuilt content values passed directly, while setting rows
            // call a factory and run its result with this item scope.
            item(content = presetsHeader)
            item { PresetItem(preset, vm)(this) }
            item { LowerOnMeteredItem(lowerOnMetered, vm)(this) }
            item(content = sectionDivider2)
            item(content = videoQualityHeader)
            item { ResolutionItem(resolution, vm)(this) }
            item { FpsItem(fps, vm)(this) }
            item { BitrateCapItem(bitrateCap, vm)(this) }
            item { AutoAdaptItem(autoAdapt, vm)(this) }
            item(content = sectionDivider4)
            item(content = cameraHeader)
            item { AutoCameraItem(autoCamera, vm)(this) }
            item { MirrorSelfItem(mirrorSelf, vm)(this) }
            item { DefaultCameraItem(defaultCamera, vm)(this) }
            item(content = sectionDivider15)
            item(content = soundHeader)
            item { EchoCancelItem(echoCancel, vm)(this) }
            item { NoiseSuppressItem(noiseSuppress, vm)(this) }
            item { MicGainItem(micGain, vm)(this) }
            item { AudioQualityItem(audioQuality, vm)(this) }
            item { AudioOutputItem(audioOutput, vm)(this) }
            item { PreferRawPcmItem(preferRawPcm, vm)(this) }
            item(content = sectionDivider17)
            item(content = privacyHeader)
            item { WhoCanCallItem(whoCanCall, vm)(this) }
            item { ShowOnLockscreenItem(showOnLockscreen, vm)(this) }
            item { MaskVideoTypeItem(maskVideoType, vm)(this) }
            item(content = sectionDivider19)
            item(content = notificationsHeader)
            // Unlike the other setting rows, this one takes the Context instead of a view model
            // state.
            item { NotificationCategoriesItem(context)(this) }
        }
    }
}

/** Переключатель с подсказкой: значок «i» открывает пояснение [hintTitle]/[hint]. */
@Composable
internal fun callSettingsHintToggleRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    enabled: Boolean,
    hintTitle: String,
    hint: String,
    onCheckedChange: (Boolean) -> Unit,
) {
    // Remembered per row, so each row's hint dialog opens and closes on its own.
    val showHint = remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth().padding(end = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        // When enabled is false, the toggle is still drawn but every change is dropped before
        // onCheckedChange. The weighted wrapper gives the toggle the width left over by the hint
        // icon.
        Row(Modifier.weight(1f)) { SettingsToggleRow(title, subtitle, checked) { if (enabled) onCheckedChange(it) } }
        // The hint icon stays usable even when the toggle is disabled.
        IconButton(onClick = { showHint.value = true }, content = hintIcon)
    }
    if (showHint.value) {
        // Either dismissing the dialog or pressing its close button hides it.
        AlertDialog(
            onDismissRequest = { showHint.value = false },
            confirmButton = { TextButton(onClick = { showHint.value = false }, content = closeButtonText) },
            title = { Text(hintTitle) },
            text = { Text(hint, style = MaterialTheme.typography.bodyMedium) },
        )
    }
}
