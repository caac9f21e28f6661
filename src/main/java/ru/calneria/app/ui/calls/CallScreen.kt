/*
 * Runs one voice or video call on screen through CallViewModel, whose flows are collected here and
 * read back as Compose state. Keyed effects react to changes in those flows. They handle
 * microphone and camera permissions, the optional automatic accept, camera start, the foreground
 * service, a 30-second ringing limit and closing the screen once the call reaches a terminal
 * state. The layout stacks remote video and a self-preview under the peer info, the status banners
 * and a control row chosen by the call state string. The acceptInProgress flag is shared by
 * automatic accept, the accept and reject buttons and the accept-error handler, so only one accept
 * runs at a time. The private functions at the end wrap the same click, permission and
 * keep-screen-on steps as standalone helpers that take the state holders as parameters.
 */
package ru.calneria.app.ui.calls

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.Window
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeDown
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import ru.calneria.app.service.CallForegroundService

/**
 * Entry composable for a call: callId keys initialisation and every accept, reject and end
 * request, isVideo decides the default speaker and whether the camera starts by itself, and onEnd
 * is the only way the screen asks its caller to close it.
 */
@Composable
fun CallScreen(
    callId: String, 
    peerName: String, 
    isIncoming: Boolean, 
    isVideo: Boolean = false,
    autoAccept: Boolean = false,
    host: String = "calls.example",
    port: Int = 9090,
    onEnd: () -> Unit,
    callViewModel: CallViewModel = viewModel()
) {
    // The context is used for toasts, permission checks, starting and stopping the foreground
    // service, and starting video; it is also cast to an Activity to reach the window flags.
    val context = LocalContext.current
    // Handed to startVideo and switchCamera together with the preview view.
    val owner = LocalLifecycleOwner.current
    
    // Состояние звонка
    val callState = callViewModel.callState.collectAsStateWithLifecycle()
    // Each view-model flow is collected only while the lifecycle is at least STARTED, so in the
    // background these values keep the last state seen.
    val elapsedSeconds = callViewModel.elapsedSeconds.collectAsStateWithLifecycle()
    val videoActive = callViewModel.videoActive.collectAsStateWithLifecycle()
    val videoQuality = callViewModel.videoQuality.collectAsStateWithLifecycle()
    val videoAuto = callViewModel.videoAuto.collectAsStateWithLifecycle()
    val remoteAspect = callViewModel.remoteAspect.collectAsStateWithLifecycle()
    val bandwidthState = callViewModel.bandwidthState.collectAsStateWithLifecycle()
    val bandwidthRecovered = callViewModel.bandwidthRecovered.collectAsStateWithLifecycle()
    val reconnectStatus = callViewModel.reconnectStatus.collectAsStateWithLifecycle()
    val meteredState = callViewModel.meteredState.collectAsStateWithLifecycle()
    val codecState = callViewModel.codecState.collectAsStateWithLifecycle()
    // Работа через резервный сервер (видео недоступно)
    val onBackup = ru.calneria.app.transport.FallbackMode.onBackup.collectAsStateWithLifecycle()
    
    // Локальное состояние UI
    val isMuted = remember { mutableStateOf(false) }
    // Video calls start on the loudspeaker and voice calls on the earpiece; after that only the
    // speaker button flips this flag.
    val isSpeaker = remember { mutableStateOf(isVideo) }
    // Opens and closes the quality dropdown that is anchored to the quality chip.
    val qualityMenuOpen = remember { mutableStateOf(false) }
    // Защита от двойного accept: accept вызывается либо по тапу зелёной кнопки,
    // либо автоматически (autoAccept). Guard исключает повторный вызов acceptCall().
    val acceptInProgress = remember { mutableStateOf(false) }
    // Set by the view model when an accept fails; null means there is no error to handle.
    val acceptError = callViewModel.acceptError.collectAsStateWithLifecycle()
    // Runs again only when the error value changes, so a null error or an unchanged one does
    // nothing.
    LaunchedEffect(acceptError.value) {
        val error = acceptError.value ?: return@LaunchedEffect
        // The error is matched as a substring in any letter case, so a longer server message that
        // carries this code still closes the screen.
        if (error.contains("CALL_ALREADY_ACCEPTED_OTHER_DEVICE", ignoreCase = true)) {
            Toast.makeText(context, "Звонок уже принят на другом устройстве", Toast.LENGTH_SHORT).show()
            // The screen closes straight away, without the terminal-state delay used when a call
            // ends normally.
            onEnd()
        } else {
            Toast.makeText(context, "Не удалось принять звонок", Toast.LENGTH_SHORT).show()
            acceptInProgress.value = false  // сбрасываем — пользователь может попробовать снова
        }
    }
    
    // Разрешения
    // Permission для микрофона (нужен для записи аудио при звонке)
    val micPermissionGranted = remember { mutableStateOf(
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == 
        PackageManager.PERMISSION_GRANTED
    )}
    
    // Microphone request: the result is stored so the check on opening does not ask again, and a
    // denial only shows a toast.
    val micPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        micPermissionGranted.value = granted
        // The call is not stopped on denial; the user is only told that microphone access is
        // needed.
        if (!granted) {
            Toast.makeText(context, "Нужен доступ к микрофону", Toast.LENGTH_SHORT).show()
        }
    }
    
    // Read once when first composed; after that only the camera launcher result changes it.
    val cameraPermissionGranted = remember { mutableStateOf(
        ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == 
        PackageManager.PERMISSION_GRANTED
    )}
    
    // Camera request shared by the automatic camera start and the video button; a denial only
    // stores false, with no message here.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        cameraPermissionGranted.value = granted
        // When callSettings is null autoCamera counts as true, so granting the permission turns
        // video on.
        if (granted) {
            // Apply per-call autoCamera preference
            val autoCamera = callViewModel.callSettings?.autoCamera ?: true
            
            // With autoCamera off, granting the permission only records it, and the user must
            // press the video button again.
            if (autoCamera) {
                callViewModel.requestVideoOn()
            }
        }
    }
    
    // Инициализация звонка
    LaunchedEffect(callId) {
        // Runs once on entry and again only if callId changes, so recomposition does not
        // initialise the call twice.
        callViewModel.initCall(callId, isIncoming, isVideo)
    }
    
    // Если receiver запущен с autoAccept=true — автоматически вызываем acceptCall.
    // Ждём готовности transport (до 20 сек), но не блокируем UI.
    LaunchedEffect(autoAccept, isIncoming) {
        // Automatic accept applies only to incoming calls that were opened with autoAccept set.
        if (!autoAccept || !isIncoming) return@LaunchedEffect
        // Skips the run if a manual tap on the accept button has already started an accept.
        if (acceptInProgress.value) return@LaunchedEffect
        acceptInProgress.value = true
        // Polls every 200 ms for at most 20000 ms (100 polls). acceptCall is then made whether or
        // not the transport has connected by that time.
        var waited = 0
        while (!ru.calneria.app.transport.TransportManager.isConnected() && waited < 20000) {
            kotlinx.coroutines.delay(200)
            waited += 200
        }
        // If this accept fails, the accept-error effect either closes the screen or clears
        // acceptInProgress so the green button works again.
        callViewModel.acceptCall(callId)
    }
    
    // Инициализация камеры при видеозвонке
    val currentCallState = callViewModel.callState.collectAsStateWithLifecycle()
    // Restarts on each call-state change, so the camera is tried once the call becomes "active".
    LaunchedEffect(currentCallState.value, isVideo) {
        val autoCamera = callViewModel.callSettings?.autoCamera ?: true
        
        // All four must hold: a video call, an active state, video not already on, and autoCamera
        // (true when there are no settings).
        if (isVideo && currentCallState.value == "active" && !videoActive.value && autoCamera) {
            if (cameraPermissionGranted.value) {
                callViewModel.requestVideoOn()
            } else {
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            }
        }
    }
    
    // Запрос разрешения при открытии
    LaunchedEffect(Unit) {
        // Asked once when the screen opens; the result is handled by the microphone launcher.
        if (!micPermissionGranted.value) {
            micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
    
    DisposableEffect(Unit) {
        onDispose {
        }
    }
    
    // Keep screen on if cameras are active
    val anyCameraOn = callViewModel.anyCameraOn.collectAsStateWithLifecycle()
    val activity = context as? android.app.Activity
    // Keyed on the camera flag and the activity. On each change the old effect's onDispose clears
    // the flag first, and then the new effect adds it back if a camera is still on.
    DisposableEffect(anyCameraOn.value, activity) {
        if (anyCameraOn.value) {
            activity?.window?.addFlags(
                android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            )
        } else {
            activity?.window?.clearFlags(
                android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            )
        }
        // Leaving the screen always clears keep-screen-on, even if a camera was still on.
        onDispose {
            activity?.window?.clearFlags(
                android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            )
        }
    }
    
    // Фоновый звонок
    LaunchedEffect(callState.value) {
        // Starting the service depends only on reaching "active"; the peer name is passed for the
        // service to use.
        if (callState.value == "active") {
            CallForegroundService.start(context, peerName)
        } else if (listOf("ended", "rejected", "missed", "timeout", "connection_lost").contains(callState.value)) {
            CallForegroundService.stop(context)
        }
    }
    
    // 30-second safety: if remote doesn't answer within 30s, end the call
    LaunchedEffect(callState.value) {
        // Only the "ringing" state arms the 30-second timer. Any state change restarts this effect
        // and cancels a pending delay.
        if (callState.value == "ringing") {
            delay(30_000)
            // Reads the view model's current value instead of the captured snapshot, so a call
            // answered right at the limit is not ended.
            if (callViewModel.callState.value == "ringing") {
                callViewModel.endCall(callId)
            }
        }
    }
    
    // Close screen when call ends
    LaunchedEffect(callState.value) {
        if (listOf("ended", "rejected", "missed", "timeout", "connection_lost").contains(callState.value)) {
            // Keeps the final status on screen for a moment: 3500 ms after "connection_lost" and
            // 2000 ms after every other terminal state.
            val delayMs = if (callState.value == "connection_lost") 3500L else 2000L
            delay(delayMs)
            onEnd()
        }
    }
    
    // Видео превью
    val previewViewState = remember { mutableStateOf<PreviewView?>(null) }
    
    // Surface удалённого видео
    val remoteSurfaceState = remember { mutableStateOf<android.view.Surface?>(null) }
    
    // Keyed on all three inputs, so video starts again whenever the surface or preview view is
    // recreated while video is active.
    LaunchedEffect(videoActive.value, previewViewState.value, remoteSurfaceState.value) {
        // startVideo needs the flag, a preview view and a live remote surface; until the
        // SurfaceView reports its surface, nothing starts.
        if (videoActive.value && previewViewState.value != null && remoteSurfaceState.value != null) {
            // The two states are read again after the null check; each non-null assertion depends
            // on that check in the same run.
            callViewModel.startVideo(context, owner, previewViewState.value!!, remoteSurfaceState.value!!)
        }
    }
    
    // The full-screen dark background holds the video layer and the info column; when the call is
    // active, the bandwidth banner is aligned at the bottom.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF1A1A2E)),
        contentAlignment = Alignment.Center
    ) {
        // Remote video
        if (videoActive.value) {
            // The remote video layer is drawn only while video is active and sits behind the info
            // column and the controls.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black),
                contentAlignment = Alignment.Center
            ) {
                // Удалённое видео через SurfaceView
                val aspect = remoteAspect.value.let { if (it > 0f) it else 9f / 16f }
                // When remoteAspect is zero or negative the view falls back to 9/16 (0.5625), a
                // portrait frame; for example, a remote aspect of 0.75 gives a box three parts
                // wide by four tall.
                AndroidView(
                    factory = { ctx ->
                        SurfaceView(ctx).apply {
                            holder.addCallback(object : SurfaceHolder.Callback {
                                override fun surfaceCreated(holder: SurfaceHolder) {
                                    // Publishing the surface here is what lets the video-start
                                    // effect go ahead.
                                    remoteSurfaceState.value = holder.surface
                                }
                                override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
                                override fun surfaceDestroyed(holder: SurfaceHolder) {
                                    // Clearing the state when the surface is destroyed means video
                                    // is started again only with the next surface.
                                    remoteSurfaceState.value = null
                                }
                            })
                        }
                    },
                    modifier = Modifier.aspectRatio(aspect)
                )
                
                // Локальное видео (превью в углу) — respect mirrorSelf setting
                val mirrorSelf = callViewModel.callSettings?.mirrorSelf ?: true
                // Self-preview box, 120 by 160 dp in the top-right corner and 80 dp below the top
                // edge, clipped to rounded corners.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = 80.dp, end = 16.dp)
                        .size(width = 120.dp, height = 160.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.Black),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The factory runs once for each view instance it creates and stores the
                    // PreviewView, which the video-start effect and the camera switch then use.
                    AndroidView(
                        factory = { ctx ->
                            PreviewView(ctx).also { previewViewState.value = it }
                        },
                        modifier = if (mirrorSelf) Modifier.fillMaxSize().graphicsLayer(scaleX = -1f) else Modifier.fillMaxSize()
                    )
                }
                
                // Chip качества + кнопка камеры
                Row(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(start = 16.dp, top = 80.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The chip and the dropdown share this Box so that the menu opens anchored to
                    // the chip.
                    Box {
                        // Quality chip
                        AssistChip(
                            onClick = { qualityMenuOpen.value = true },
                            label = { 
                                Text(
                                    if (videoAuto.value) "AUTO · ${videoQuality.value.name}" 
                                    else videoQuality.value.name,
                                    color = Color.White
                                )
                            },
                            colors = AssistChipDefaults.assistChipColors(containerColor = Color(0x66000000))
                        )
                        
                        // Every menu item closes the menu after its choice is sent to the view
                        // model.
                        DropdownMenu(expanded = qualityMenuOpen.value, onDismissRequest = { qualityMenuOpen.value = false }) {
                            // AUTO hands quality choice to the view model; the chip then reads
                            // "AUTO · MEDIUM" when the chosen level is MEDIUM.
                            DropdownMenuItem(
                                text = { Text("AUTO") },
                                onClick = { 
                                    callViewModel.setVideoAuto()
                                    qualityMenuOpen.value = false
                                }
                            )
                            // Picking a fixed level calls setVideoQuality; the chip shows only the
                            // level name unless videoAuto is true.
                            DropdownMenuItem(
                                text = { Text("LOW") },
                                onClick = { 
                                    callViewModel.setVideoQuality(VideoQuality.LOW)
                                    qualityMenuOpen.value = false
                                }
                            )
                            DropdownMenuItem(
                                text = { Text("MEDIUM") },
                                onClick = { 
                                    callViewModel.setVideoQuality(VideoQuality.MEDIUM)
                                    qualityMenuOpen.value = false
                                }
                            )
                            DropdownMenuItem(
                                text = { Text("HIGH") },
                                onClick = { 
                                    callViewModel.setVideoQuality(VideoQuality.HIGH)
                                    qualityMenuOpen.value = false
                                }
                            )
                        }
                    }
                    
                    // Camera button
                    IconButton(
                        onClick = {
                            previewViewState.value?.let { callViewModel.switchCamera(context, owner, it) }
                        },
                        colors = IconButtonDefaults.iconButtonColors(
                            containerColor = Color(0x66000000)
                        )
                    ) {
                        Icon(Icons.Default.Call, contentDescription = null)
                    }
                }
            }
        }
        
        // Аватар и информация
        Column(
            modifier = Modifier.padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // The top spacer keeps the info column below the area where the quality chip and the
            // self-preview sit.
            Spacer(Modifier.height(60.dp))
            
            // Аватар (если нет видео)
            if (!videoActive.value) {
                // Avatar circle showing the first character of peerName in upper case, for example
                // "alice" becomes "A"; an empty name shows "?".
                Box(
                    modifier = Modifier
                        .size(120.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.primaryContainer),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        peerName.firstOrNull()?.toString()?.uppercase() ?: "?",
                        style = MaterialTheme.typography.displayMedium,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onPrimaryContainer
                    )
                }
            } else {
                // Превью уже показано выше в Box
                Spacer(Modifier.height(120.dp))
            }
            
            Spacer(Modifier.height(24.dp))
            
            // Имя
            Text(
                peerName,
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.SemiBold,
                color = Color.White
            )
            
            Spacer(Modifier.height(8.dp))
            
            // Статус / Тип звонка
            val callTypeText = if (isVideo) "Видеозвонок" else "Звонок"
            // Maps the call state string to a status line; any state not listed here gives an
            // empty line.
            val callState_ = callState.value
            val statusText = when (callState_) {
                "ringing" -> "Вызов..."
                "incoming" -> if (isVideo) "Входящий видеозвонок" else "Входящий звонок"
                "active" -> {
                    // elapsedSeconds is split into minutes and zero-padded seconds, for example
                    // 125 gives "2:05" and 3671 gives "61:11", because minutes do not roll over
                    // into hours.
                    val el = elapsedSeconds.value
                    val min = el / 60
                    val sec = el % 60
                    "$min:${String.format("%02d", sec)}"
                }
                "rejected" -> "$callTypeText отклонён"
                "missed" -> if (isVideo) "Пропущенный видеозвонок" else "Пропущенный звонок"
                "ended" -> "$callTypeText завершён"
                "connection_lost" -> "Связь потеряна"
                else -> ""
            }
            
            Text(
                statusText,
                style = MaterialTheme.typography.bodyLarge,
                color = Color.White.copy(alpha = 0.7f)
            )

            // Баннер переподключения (Reconnecting / Lost)
            val reconnectBanner: Pair<String, Color>? = when (reconnectStatus.value) {
                // Amber banner while the link is reconnecting, red once it is lost, and no banner
                // while connected.
                ReconnectStatus.Reconnecting ->
                    Pair("Переподключение...", Color(0xCCFFC107))
                ReconnectStatus.Lost ->
                    Pair("Связь потеряна", Color(0xCCD32F2F))
                ReconnectStatus.Connected -> null
            }
            // The spacer is inside the check, so no gap is left while the connection is healthy.
            if (reconnectBanner != null) {
                Spacer(Modifier.height(12.dp))
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(reconnectBanner.second)
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Text(
                        reconnectBanner.first,
                        color = Color.White,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }

            // Metered network banner
            when (meteredState.value) {
                // On a metered network a reduced-quality notice is shown with an OK button.
                MeteredState.Metered -> {
                    Spacer(Modifier.height(8.dp))
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color(0xCCFF7043))
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Text(
                            "Мобильная сеть — снижено качество",
                            color = Color.White,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Spacer(Modifier.width(8.dp))
                        // OK calls liftMeteredOverride; the banner then follows whatever metered
                        // state the view model publishes next.
                        TextButton(
                            onClick = { callViewModel.liftMeteredOverride() },
                            colors = ButtonDefaults.textButtonColors(contentColor = Color.White)
                        ) {
                            Text("OK")
                        }
                    }
                }
                // A green note shown after the metered limit has been lifted by hand.
                MeteredState.MeteredOverridden -> {
                    Spacer(Modifier.height(8.dp))
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color(0xCC388E3C))
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Text(
                            "Поднято вручную",
                            color = Color.White,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
                MeteredState.NotMetered -> {}
            }

            // Индикатор кодека RAW PCM
            if (callState.value == "active" && codecState.value == ru.calneria.app.transport.CallCodec.RawPcm) {
                // Shown only during an active call that uses the RawPcm codec.
                Spacer(Modifier.height(8.dp))
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color(0xCC2E7D32))
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Text(
                        "RAW PCM 768 kbps",
                        color = Color.White,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }
            
            // The weighted spacer takes the remaining height, which pushes the control row to the
            // bottom of the column.
            Spacer(Modifier.weight(1f))
            
            // Кнопки управления
            when (callState.value) {
                "incoming" -> {
                    // Входящий: красная — отклонить, зелёная — принять
                    // (спиннер "Подключение...", пока идёт accept).
                    Row(
                        modifier = Modifier.padding(bottom = 64.dp),
                        horizontalArrangement = Arrangement.spacedBy(48.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Красная - Отклонить
                        FloatingActionButton(
                            onClick = { onRejectClick(callViewModel, callId, acceptInProgress) },
                            containerColor = Color.Red
                        ) {
                            Icon(Icons.Default.Call, contentDescription = null)
                        }
                        
                        // Зелёная - Принять (show spinner if waiting for connection)
                        FloatingActionButton(
                            onClick = {
                                // Один tap → один accept. Guard против двойного accept.
                                if (!acceptInProgress.value) {
                                    // The guard is set before acceptCall, so a fast second tap or
                                    // the automatic accept sees it and does nothing.
                                    acceptInProgress.value = true
                                    callViewModel.acceptCall(callId)
                                }
                            },
                            containerColor = if (acceptInProgress.value) Color.DarkGray else Color(0xFF4CAF50)
                        ) {
                            // While an accept is running, the green button turns grey, shows a
                            // spinner instead of the icon, and "Подключение..." appears under the
                            // row.
                            if (acceptInProgress.value) {
                                // Show spinner while accept is in progress
                                CircularProgressIndicator(
                                    modifier = Modifier.size(24.dp),
                                    color = Color.White,
                                    strokeWidth = 2.dp
                                )
                            } else {
                                Icon(Icons.Default.Call, contentDescription = "Ответить", tint = Color.White)
                            }
                        }
                    }
                    // Status text when waiting for connection
                    if (acceptInProgress.value) {
                        // This text stays until the accept-error effect clears the guard or the
                        // state leaves "incoming".
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "Подключение...",
                            color = Color.White.copy(alpha = 0.8f),
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
                "ringing", "active" -> {
                    // Ringing and active calls share the same four controls: mute, speaker, video
                    // and end.
                    Row(
                        modifier = Modifier.padding(bottom = 64.dp),
                        horizontalArrangement = Arrangement.spacedBy(24.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Мьют
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // The mute button colour and icon follow isMuted, which onToggleMute
                            // sets from the view model's return value rather than flipping it
                            // here.
                            FloatingActionButton(
                                onClick = { onToggleMute(callViewModel, isMuted) },
                                modifier = Modifier.size(56.dp),
                                containerColor = if (isMuted.value) Color.Red else Color.DarkGray
                            ) {
                                Icon(
                                    if (isMuted.value) Icons.Default.MicOff else Icons.Default.Mic,
                                    contentDescription = "Мьют",
                                    tint = Color.White
                                )
                            }
                            Spacer(Modifier.height(4.dp))
                            Text(
                                "Мьют",
                                color = Color.White.copy(alpha = 0.6f),
                                style = MaterialTheme.typography.labelSmall
                            )
                        }

                        // Динамик
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // The local flag is flipped first and the new value is then sent, so
                            // the button and the audio route change together.
                            FloatingActionButton(
                                onClick = {
                                    isSpeaker.value = !isSpeaker.value
                                    callViewModel.setSpeaker(isSpeaker.value)
                                },
                                modifier = Modifier.size(56.dp),
                                containerColor = if (isSpeaker.value) MaterialTheme.colorScheme.primary else Color.DarkGray
                            ) {
                                Icon(
                                    if (isSpeaker.value) Icons.AutoMirrored.Filled.VolumeUp
                                    else Icons.AutoMirrored.Filled.VolumeDown,
                                    contentDescription = "Динамик",
                                    tint = Color.White
                                )
                            }
                            Spacer(Modifier.height(4.dp))
                            Text(
                                "Динамик",
                                color = Color.White.copy(alpha = 0.6f),
                                style = MaterialTheme.typography.labelSmall
                            )
                        }

                        // Видео (недоступно на резервном сервере, пока видео выключено)
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // On the backup server the video button is dimmed and does nothing
                            // while video is off; if video is already on, it can still be turned
                            // off.
                            val videoBlockedSlow = onBackup.value && !videoActive.value
                            FloatingActionButton(
                                onClick = {
                                    if (!videoBlockedSlow) {
                                        // With video on, the button stops it. With video off, it
                                        // turns video on if the camera permission is granted, and
                                        // otherwise asks for the permission, whose result turns
                                        // video on if autoCamera allows.
                                        if (videoActive.value) {
                                            callViewModel.stopVideo()
                                        } else if (cameraPermissionGranted.value) {
                                            callViewModel.requestVideoOn()
                                        } else {
                                            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                                        }
                                    }
                                },
                                modifier = Modifier.size(56.dp),
                                containerColor = if (videoBlockedSlow) Color.DarkGray.copy(alpha = 0.4f)
                                else if (videoActive.value) MaterialTheme.colorScheme.primary
                                else Color.DarkGray
                            ) {
                                Icon(
                                    if (videoActive.value) Icons.Default.Videocam else Icons.Default.VideocamOff,
                                    contentDescription = "Видео",
                                    tint = Color.White.copy(alpha = if (videoBlockedSlow) 0.4f else 1f)
                                )
                            }
                            Spacer(Modifier.height(4.dp))
                            Text(
                                "Видео",
                                color = Color.White.copy(alpha = if (videoBlockedSlow) 0.25f else 0.6f),
                                style = MaterialTheme.typography.labelSmall
                            )
                        }

                        // Завершить
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // Ending only asks the view model; the screen closes later, after the
                            // terminal-state delay.
                            FloatingActionButton(
                                onClick = { callViewModel.endCall(callId) },
                                modifier = Modifier.size(56.dp),
                                containerColor = Color.Red
                            ) {
                                Icon(Icons.Default.Call, contentDescription = null, tint = Color.White)
                            }
                            Spacer(Modifier.height(4.dp))
                            Text(
                                "Завершить",
                                color = Color.White.copy(alpha = 0.6f),
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }
                }
                else -> Unit
            }
        }

        // Баннер качества связи во время активного звонка
        if (callState.value == "active") {
            // The bandwidth banner appears only during an active call and shows text for the
            // current bandwidth level.
            val bandwidthText: String? = when (bandwidthState.value) {
                BandwidthState.Soft -> "Связь слабая, качество понижено"
                BandwidthState.Hard -> "Связь плохая, минимальное качество"
                // In a voice call, dropping to voice only is not worth a message, so no banner is
                // shown.
                BandwidthState.VoiceOnly ->
                    if (callViewModel.isVideoCall) "Связь плохая — оставили только голос. Вернём видео, когда улучшится." else null
                // At normal bandwidth a message appears only while bandwidthRecovered is set;
                // otherwise there is no banner.
                BandwidthState.Normal ->
                    if (bandwidthRecovered.value) "Видео восстановлено" else null
            }
            // A null text means no banner at all. The banner sits 160 dp above the bottom, just
            // over the control row.
            if (bandwidthText != null) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .padding(start = 16.dp, end = 16.dp, bottom = 160.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color(0xCC000000))
                        .heightIn(min = 40.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Text(
                            bandwidthText,
                            modifier = Modifier.weight(1f, fill = false),
                            color = Color.White,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        // The button that brings video back is offered only together with the
                        // voice-only text for a video call.
                        if (bandwidthState.value == BandwidthState.VoiceOnly && callViewModel.isVideoCall) {
                            TextButton(onClick = { callViewModel.forceVideoBackOn() }) {
                                Text("Включить видео")
                            }
                        }
                    }
                }
            }
        }
    }
}

// Result of the camera permission request: remembers the answer and turns video on once granted.
private fun onCameraPermissionResult(
    context: Context,
    model: CallViewModel,
    cameraPermissionGranted: MutableState<Boolean>,
    granted: Boolean
) {
    // The answer is stored first, so later clicks on the video button know whether to ask again.
    cameraPermissionGranted.value = granted
    // A denial shows a toast and leaves video off; a grant turns video on straight away, without
    // checking autoCamera.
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
    // The window is captured once, so the dispose step clears the same window that the flag was
    // set on.
    val window: Window? = activity?.window
    if (anyCameraOn.value) {
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    } else {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
    // The returned onDispose removes the flag when the effect's key changes or when the screen
    // leaves composition.
    return onDispose { window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
}

/**
 * Switches the camera through the current preview view; if no preview view has been created yet,
 * the click does nothing.
 */
private fun onSwitchCameraClick(
    previewViewState: MutableState<PreviewView?>,
    model: CallViewModel,
    context: Context,
    lifecycleOwner: LifecycleOwner
) {
    // The state is read once into a local value, so the null check and the call use the same view.
    val previewView = previewViewState.value
    if (previewView != null) {
        model.switchCamera(context, lifecycleOwner, previewView)
    }
}

// Rejecting is ignored while an accept is already in progress.
private fun onRejectClick(model: CallViewModel, callId: String, acceptInProgress: MutableState<Boolean>) {
    // While an accept is running, a reject tap is dropped, so the call is not rejected in the
    // middle of being accepted.
    if (!acceptInProgress.value) {
        model.rejectCall(callId)
    }
}

// Accepts only once; further clicks are ignored.
private fun onAcceptClick(model: CallViewModel, callId: String, acceptInProgress: MutableState<Boolean>) {
    // A second call while the flag is set returns at once; the flag is cleared only by the
    // accept-error handling in CallScreen.
    if (acceptInProgress.value) {
        return
    }
    acceptInProgress.value = true
    model.acceptCall(callId)
}

/**
 * The view model's toggleMute result, not a local flip, becomes the shown mute state.
 */
private fun onToggleMute(model: CallViewModel, isMuted: MutableState<Boolean>) {
    isMuted.value = model.toggleMute()
}

private fun onToggleSpeaker(model: CallViewModel, isSpeaker: MutableState<Boolean>) {
    // The local flag is flipped first and the new value is sent, so the speaker state follows the
    // user's taps.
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
    // On a slow connection a toast explains that video is unavailable and nothing else happens,
    // even when video is already on.
    if (slowConnection) {
        Toast.makeText(context, "На медленном соединении видео недоступно", Toast.LENGTH_SHORT).show()
        return
    }
    // If video is on it is stopped; if it is off, a missing permission is requested first, and
    // only a granted permission turns video on directly.
    if (videoActive.value) {
        model.stopVideo()
    } else if (!cameraPermissionGranted.value) {
        // The literal string is the same permission name that Manifest.permission.CAMERA holds.
        cameraPermissionLauncher.launch("android.permission.CAMERA")
    } else {
        model.requestVideoOn()
    }
}

/**
 * Ends the call through the view model; closing the screen is left to the effect in CallScreen
 * that watches for terminal states.
 */
private fun onEndCall(model: CallViewModel, callId: String) {
    model.endCall(callId)
}
