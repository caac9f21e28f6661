/*
 * Draws a debug overlay above the app UI that appears only while DebugLog reports itself enabled,
 * checked once a second. When collapsed it is a round button the user can move with a long-press
 * drag; its pixel position is saved to SharedPreferences when a drag ends and clamped to the
 * screen. Tapping the button opens a full-screen log viewer. The viewer collects DebugLog.lines,
 * scrolls to the bottom when the line count changes, and has buttons to probe alternative channels
 * on an IO coroutine, copy the log, clear it and collapse.
 */
package ru.calneria.app.ui.debug

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NetworkCheck
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import ru.calneria.app.util.DebugLog

/**
 * These keys store the button's top-left corner in raw pixels, so a saved position depends on the
 * display's density and is clamped again whenever the screen size changes.
 */
private const val PREF_POS_X = "pos_x_px"
private const val PREF_POS_Y = "pos_y_px"
private const val DEBUG_OVERLAY_PREFS = "calneria_debug_overlay"

/**
 * Debug-overlay over entire UI.
 * Collapsed: small bug icon FAB at the right edge.
 * Expanded: scrollable log view, "Copy all" button.
 *
 * Visible only while DebugLog.enabled is true.
 */
@Composable
fun DebugLogOverlay() {
    // Re-probe enabled flag every 1 s so the overlay follows DebugLog.enabled.
    var enabledState by remember { mutableStateOf(DebugLog.getEnabled()) }
    // This polling loop sits above the early return so that it keeps running while the overlay is
    // hidden. If it came after the return, the overlay could never reappear. A change to the flag
    // shows up here with up to about one second of delay.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        while (true) {
            enabledState = DebugLog.getEnabled()
            kotlinx.coroutines.delay(1000)
        }
    }
    // After this early return, the state remembered below leaves composition. When the overlay
    // comes back, expanded, probing and dragActive start again as false.
    if (!enabledState) return
    var expanded by remember { mutableStateOf(false) }
    // «Проверить альт-каналы»: показываем spinner во время операции.
    var probing by remember { mutableStateOf(false) }
    // This scope belongs to the composition. Leaving composition cancels a running probe
    // coroutine, and its finally block still resets probing.
    val probeScope = androidx.compose.runtime.rememberCoroutineScope()
    val lines by DebugLog.lines.collectAsStateWithLifecycle()
    val ctx = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val density = LocalDensity.current
    val configuration = LocalConfiguration.current
    val screenWidthPx = with(density) { configuration.screenWidthDp.dp.toPx() }
    val screenHeightPx = with(density) { configuration.screenHeightDp.dp.toPx() }
    val collapsedSizePx = with(density) { 44.dp.toPx() }

    // Initial position: right edge, vertically centred
    // (x: screen-width − 56 dp).
    val defaultX = with(density) { (screenWidthPx - 44.dp.toPx() - 12.dp.toPx()).coerceAtLeast(0f) }
    // Worked example: an 800 dp tall screen at density 2 is 1600 px tall, so (1600 − 88) / 2 = 756
    // px.
    val defaultY = ((screenHeightPx - collapsedSizePx) / 2f).coerceAtLeast(0f)
    val prefs = remember { ctx.getSharedPreferences(DEBUG_OVERLAY_PREFS, Context.MODE_PRIVATE) }
    // The saved preference is read only when no saveable value exists yet, so after a
    // configuration change the in-memory value takes priority. Preferences are written only in
    // onDragEnd.
    val rawOffsetX = rememberSaveable { mutableStateOf(if (prefs.contains(PREF_POS_X)) prefs.getFloat(PREF_POS_X, defaultX) else defaultX) }
    val rawOffsetY = rememberSaveable { mutableStateOf(if (prefs.contains(PREF_POS_Y)) prefs.getFloat(PREF_POS_Y, defaultY) else defaultY) }

    // Drag-mode visual feedback. После long-press фон темнеет,
    // размер и иконка растут — пользователь видит что drag включён.
    var dragActive by remember { mutableStateOf(false) }
    // Clamp when screen size changes (rotation / multi-window).
    LaunchedEffect(screenWidthPx, screenHeightPx) {
        // The coerceAtLeast(0f) matters because coerceIn throws when its upper bound is below
        // zero, which happens if the screen is smaller than the button. Example: x = 1500 px
        // clamps to 800 − 88 = 712 px after rotating to an 800 px wide screen.
        rawOffsetX.value = rawOffsetX.value.coerceIn(0f, (screenWidthPx - collapsedSizePx).coerceAtLeast(0f))
        rawOffsetY.value = rawOffsetY.value.coerceIn(0f, (screenHeightPx - collapsedSizePx).coerceAtLeast(0f))
    }

    // This Box fills the screen, so the button's offset is measured from the screen's top-left
    // corner.
    Box(modifier = Modifier.fillMaxSize()) {
        if (!expanded) {
            // Collapsed FAB: drag after long-press, tap to expand.
            val fabSize = if (dragActive) 52.dp else 44.dp
            // The drag clamp below always uses the 44 dp size, even while the button is drawn at
            // 52 dp.
            val fabColor = if (dragActive) Color(0xCC000000) else Color(0xAA000000)
            Box(
                modifier = Modifier
                    .offset {
                        // The offset lambda reads the state during placement, so moving the button
                        // changes its position without changing its size or colour.
                        IntOffset(rawOffsetX.value.roundToInt(), rawOffsetY.value.roundToInt())
                    }
                    .size(fabSize)
                    .clip(CircleShape)
                    .background(fabColor)
                    .pointerInput(Unit) {
                        // Dragging starts only after a long press, so a short tap reaches the
                        // separate tap detector. Only onDragEnd saves the position, through
                        // apply(), which writes asynchronously. A cancelled drag leaves the old
                        // saved position in place.
                        detectDragGesturesAfterLongPress(
                            onDragStart = { dragActive = true },
                            onDragEnd = {
                                dragActive = false
                                prefs.edit()
                                    .putFloat(PREF_POS_X, rawOffsetX.value)
                                    .putFloat(PREF_POS_Y, rawOffsetY.value)
                                    .apply()
                            },
                            onDragCancel = { dragActive = false },
                        ) { change, drag ->
                            change.consume()
                            // Worked example: with maxX = 712, x = 700 and drag.x = 30, the sum
                            // 730 is clamped to 712. A negative sum is clamped to 0.
                            val maxX = (screenWidthPx - collapsedSizePx).coerceAtLeast(0f)
                            val maxY = (screenHeightPx - collapsedSizePx).coerceAtLeast(0f)
                            rawOffsetX.value = (rawOffsetX.value + drag.x).coerceIn(0f, maxX)
                            rawOffsetY.value = (rawOffsetY.value + drag.y).coerceIn(0f, maxY)
                        }
                    }
                    .pointerInput(Unit) {
                        // A tap opens the log only when no drag is in progress.
                        detectTapGestures(onTap = { if (!dragActive) expanded = true })
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "🐛",
                    fontSize = if (dragActive) 24.sp else 20.sp,
                )
            }
        } else {
            // Expanded log view: full-screen overlay with copy + clear + close.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xEE000000))
                    .padding(8.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The count comes from the collected lines state, so it updates as DebugLog
                    // emits new lines.
                    Text(
                        "DebugLog (${lines.size} lines)",
                        color = Color.White,
                        fontSize = 13.sp,
                        modifier = Modifier.weight(1f),
                    )
                    // Disabling the button while probing is true stops this button from starting a
                    // second probe at the same time.
                    IconButton(
                        enabled = !probing,
                        onClick = {
                            probing = true
                            // Probe runs off the main thread.
                            probeScope.launch(kotlinx.coroutines.Dispatchers.IO) {
                                try {
                                    // The probe uses TransportManager.host and port 9095, and its
                                    // result is not used here. The finally block re-enables the
                                    // button even if probeAll throws.
                                    ru.calneria.app.transport.ChannelSwitcher.probeAll(ru.calneria.app.transport.TransportManager.host, 9095)
                                } finally {
                                    // This write happens on an IO thread. That is allowed because
                                    // Compose snapshot state can be written from any thread.
                                    probing = false
                                }
                            }
                        },
                    ) {
                        if (probing) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                strokeWidth = 2.dp,
                                color = Color.White,
                            )
                        } else {
                            Icon(
                                imageVector = Icons.Default.NetworkCheck,
                                contentDescription = "Проверить альт-каналы",
                                tint = Color.White,
                            )
                        }
                    }
                    // Copying uses DebugLog.getFullText() instead of joining the collected lines.
                    IconButton(onClick = {
                        clipboard.setText(AnnotatedString(DebugLog.getFullText()))
                    }) { Icon(ru.calneria.app.ui.icons.lineAwesome_Copy, contentDescription = "Копировать", tint = Color.White) }
                    // After clearing, the header count and the list update through the collected
                    // lines flow.
                    IconButton(onClick = { DebugLog.clear() }) {
                        Icon(ru.calneria.app.ui.icons.lineAwesome_Trash, contentDescription = "Очистить", tint = Color.White)
                    }
                    IconButton(onClick = { expanded = false }) {
                        Icon(ru.calneria.app.ui.icons.lineAwesome_Times, contentDescription = "Свернуть", tint = Color.White)
                    }
                }
                val scroll = rememberScrollState()
                // This effect is keyed on the line count, so it runs on first expansion and after
                // each change in size. It then animates to the maximum scroll value measured at
                // that moment.
                androidx.compose.runtime.LaunchedEffect(lines.size) {
                    scroll.animateScrollTo(scroll.maxValue)
                }
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color(0x66111111))
                        .verticalScroll(scroll)
                        .padding(6.dp),
                ) {
                    // Every line is composed at once inside a scrolling Column rather than lazily,
                    // so the work grows with the number of lines.
                    lines.forEach { line ->
                        Text(
                            line,
                            color = Color(0xFFB8E986),
                            fontSize = 11.sp,
                            fontFamily = FontFamily.Monospace,
                        )
                    }
                }
            }
        }
    }
}
