/*
 * Tracks whether the transport is running on an alternate channel and drives the switching between
 * primary and backup. init mirrors ChannelSwitcher's ALT status into onBackup and runs the enter
 * or exit handlers on each change. A background loop probes the primary and forces a backup when
 * every probe fails. The user-facing calls work through checkState and
 * ChannelSwitcher.forcedChannelId and end with forceReconnect. While on backup, a ten-minute loop
 * returns to primary once it is reachable again.
 */
package ru.calneria.app.transport

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import ru.calneria.app.ui.calls.CallSession
import ru.calneria.app.util.DebugLog

object FallbackMode {

    /**
     * UI-facing result of a channel scan: Checking blocks new scans, Available holds the list that
     * connectBackup and switchChannel read, and Cooldown holds an absolute deadline in wall-clock
     * milliseconds.
     */
    sealed class CheckState {
        object Idle : CheckState()
        object Checking : CheckState()
        data class Available(val channels: List<AltChannel>) : CheckState()
        data class Cooldown(val untilMs: Long) : CheckState()
    }

    private val _onBackup    = MutableStateFlow(false)
    val onBackup: StateFlow<Boolean> = _onBackup

    private val _checkState  = MutableStateFlow<CheckState>(CheckState.Idle)
    val checkState: StateFlow<CheckState> = _checkState

    /**
     * Id of the backup channel last forced by this object, and null when it is released to
     * primary; switchChannel uses it to find its place in the Available list.
     */
    @Volatile private var connectedChannelId: String? = null

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var baseCheckJob: Job? = null
    private var appContext: Context? = null

    private const val TAG                = "FALLBACK"
    private const val BASE_CHECK_INTERVAL_MS = 10 * 60_000L
    private const val NONE_FOUND_COOLDOWN_MS = 60_000L
    private const val AUTO_CHECK_INTERVAL_MS = 180_000L
    private const val PING_GAP_MS            = 5_000L
    private const val PING_COUNT             = 3

    /**
     * During an active call a cycle is 30 s plus 2 pings × 2 s = 34 s; otherwise it is 180 s plus
     * 3 × 5 s = 195 s. A dead primary is therefore acted on much sooner mid-call.
     */
    private fun currentCheckInterval(): Long =
        if (CallSession.activeCallId.value != null) 30_000L else AUTO_CHECK_INTERVAL_MS

    private fun currentPingCount(): Int =
        if (CallSession.activeCallId.value != null) 2 else PING_COUNT

    private fun currentPingGap(): Long =
        if (CallSession.activeCallId.value != null) 2_000L else PING_GAP_MS

    fun init(context: Context) {
        appContext = context.applicationContext

        scope.launch {
            // The collect runs for the life of the scope, and the handlers fire only on a change
            // of status, so repeated ALT emissions do not call fallbackEnter again.
            ChannelSwitcher.state.collect { state ->
                val onBackupNow = state.status == ChannelStatus.ALT
                if (onBackupNow != _onBackup.value) {
                    _onBackup.value = onBackupNow
                    if (onBackupNow) onBackupConnected() else onBackupLost()
                }
            }
        }

        startAutoSwitchLoop()
    }

    private fun startAutoSwitchLoop() {
        scope.launch {
            while (true) {
                delay(currentCheckInterval())

                // A cycle is skipped when connected, already on backup, or when a channel is
                // forced, so a manual choice is not overridden.
                if (TransportManager.isConnected()) continue
                if (_onBackup.value) continue
                if (ChannelSwitcher.forcedChannelId != null) continue

                val pings   = currentPingCount()
                val gap     = currentPingGap()
                var failures = 0

                repeat(pings) {
                    val alive = TransportManager.transport.isPrimaryReachable()
                    if (!alive) failures++
                    delay(gap)
                }

                // A switch happens only when every ping failed; with 3 pings and 2 failures the
                // primary counts as alive.
                if (failures == pings) {
                    DebugLog.add(TAG, "основной канал мёртв $failures/$pings → авто-резерв")
                    connectAnyBackup()
                }
            }
        }
    }

    fun connectAnyBackup() {
        scope.launch {
            // The first working channel from checkAll is used. It also publishes Available so that
            // switchChannel can rotate from it afterwards, while an empty result leaves checkState
            // unchanged.
            val available = ChannelSwitcher.checkAll()
            if (available.isEmpty()) {
                DebugLog.add(TAG, "connectAnyBackup: рабочих каналов нет")
                return@launch
            }
            _checkState.value = CheckState.Available(available)
            connectedChannelId = available.first().id
            ChannelSwitcher.forcedChannelId = connectedChannelId
            DebugLog.add(TAG, "connectAnyBackup → $connectedChannelId")
            TransportManager.transport.forceReconnect()
        }
    }

    fun checkChannels() {
        // Rejects overlapping scans, and rejects new scans until a Cooldown deadline has passed.
        if (_checkState.value is CheckState.Checking) return
        val cs = _checkState.value
        if (cs is CheckState.Cooldown && System.currentTimeMillis() < cs.untilMs) return

        _checkState.value = CheckState.Checking
        scope.launch {
            val available = ChannelSwitcher.checkAll()
            if (available.isNotEmpty()) {
                _checkState.value = CheckState.Available(available)
            } else {
                val until = System.currentTimeMillis() + NONE_FOUND_COOLDOWN_MS
                _checkState.value = CheckState.Cooldown(until)
                // The reset to Idle applies only if the state is still a Cooldown whose deadline
                // has passed. A newer scan result is left untouched.
                scope.launch {
                    delay(NONE_FOUND_COOLDOWN_MS)
                    val current = _checkState.value
                    if (current is CheckState.Cooldown && current.untilMs <= System.currentTimeMillis())
                        _checkState.value = CheckState.Idle
                }
            }
        }
    }

    fun connectBackup() {
        // Does nothing unless a previous scan produced an Available state.
        val state = _checkState.value as? CheckState.Available ?: return
        val channels = state.channels
        if (channels.isEmpty()) return
        connectedChannelId = channels.first().id
        ChannelSwitcher.forcedChannelId = connectedChannelId
        DebugLog.add(TAG, "connect backup → $connectedChannelId")
        TransportManager.transport.forceReconnect()
    }

    fun switchChannel() {
        val state = _checkState.value as? CheckState.Available ?: return
        val channels = state.channels
        if (channels.size < 2) return
        // If the current id is not in the list, indexOfFirst gives -1 and nextIdx becomes 0. With
        // 3 channels and the current one at index 2, (2 + 1) % 3 = 0 wraps back to the first.
        val currentIdx = channels.indexOfFirst { it.id == connectedChannelId }
        val nextIdx    = (currentIdx + 1) % channels.size
        val next       = channels[nextIdx]
        connectedChannelId = next.id
        ChannelSwitcher.forcedChannelId = next.id
        DebugLog.add(TAG, "switch backup channel → ${next.id}")
        TransportManager.transport.forceReconnect()
    }

    /**
     * Only clears the forced channel and reconnects. onBackup turns false later, when
     * ChannelSwitcher leaves ALT, and that change runs onBackupLost.
     */
    fun disconnectBackup() {
        DebugLog.add(TAG, "disconnect backup → primary")
        ChannelSwitcher.forcedChannelId = null
        connectedChannelId = null
        TransportManager.transport.forceReconnect()
    }

    fun checkAndReturnToPrimary() {
        if (!_onBackup.value) return
        scope.launch {
            // One-shot probe: on success it releases the backup through disconnectBackup, and on
            // failure it only logs.
            val primaryAlive = TransportManager.transport.isPrimaryReachable()
            if (primaryAlive) {
                DebugLog.add(TAG, "Primary жив после логина → возвращаюсь на Primary")
                disconnectBackup()
            } else {
                DebugLog.add(TAG, "Primary всё ещё мёртв, остаёмся на резерве")
            }
        }
    }

    private fun onBackupConnected() {
        DebugLog.add(TAG, "backup channel UP")
        scope.launch {
            // Runs in its own coroutine, so a failed server notice is only logged and does not
            // stop the base-check loop from starting.
            try { TransportManager.api.fallbackEnter() }
            catch (e: Exception) { DebugLog.add(TAG, "fallback_enter failed: ${e.message}") }
        }
        startBaseCheckLoop()
    }

    private fun onBackupLost() {
        DebugLog.add(TAG, "backup channel DOWN (back on primary)")
        // Stops the base-check loop, clears any forcing, notifies the server in the background and
        // calls MediaUploadPipeline.drainNow right after returning to primary.
        baseCheckJob?.cancel()
        ChannelSwitcher.forcedChannelId = null
        connectedChannelId = null
        scope.launch {
            try { TransportManager.api.fallbackExit() }
            catch (e: Exception) { DebugLog.add(TAG, "fallback_exit failed: ${e.message}") }
        }
        MediaUploadPipeline.drainNow()
    }

    private fun startBaseCheckLoop() {
        // Cancelling first keeps only one loop running. onBackup is checked again after the
        // ten-minute delay because the channel may have changed meanwhile.
        baseCheckJob?.cancel()
        baseCheckJob = scope.launch {
            while (_onBackup.value) {
                delay(BASE_CHECK_INTERVAL_MS)
                if (!_onBackup.value) break
                val alive = TransportManager.transport.isPrimaryReachable()
                if (alive) {
                    DebugLog.add(TAG, "основной канал вернулся → отключаю резерв")
                    disconnectBackup()
                    break
                }
            }
        }
    }

    /** На резервном канале тяжёлые медиа не отправляются: возвращает причину блокировки или null. */
    fun blockedOnBackup(mimeType: String, fileName: String, sizeBytes: Int): String? {
        // Off backup nothing is blocked. The mime checks run before the size rule, so video is
        // always refused and images pass at any size. Documents are recognised by a .md or .txt
        // file name ending: a 150 KB .txt is 153600 > 102400 bytes and is refused.
        if (!_onBackup.value) return null
        val name = fileName.lowercase()
        val isDoc = name.endsWith(".md") || name.endsWith(".txt")
        val isImage = mimeType.startsWith("image/")
        val isVideo = mimeType.startsWith("video/")
        return when {
            isVideo -> "На резервном канале видео не отправляется"
            isImage -> null
            isDoc && sizeBytes <= 100 * 1024 -> null
            isDoc -> "Документ больше 100 КБ — на резервном канале не отправится"
            else -> "На резервном канале можно отправлять только фото, голосовые и небольшие документы .md/.txt"
        }
    }

    /** true, пока работаем на резервном канале. */
    fun callQualityPinned(): Boolean = _onBackup.value
}
