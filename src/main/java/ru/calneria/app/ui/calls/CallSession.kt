/*
 * Holds, for the whole process, the current call's audio manager, call id and caller name.
 * acquireHeadless stops any previous manager before it takes the new one, and release stops and
 * clears everything. Both methods are synchronized, so the three values change together.
 */
package ru.calneria.app.ui.calls

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds a live audio session that can survive Activity recreation.
 */
object CallSession {
    private val _activeCallId = MutableStateFlow<String?>(null)

    val activeCallId: StateFlow<String?> = _activeCallId.asStateFlow()

    @Volatile
    var audioMgr: HttpCallAudioManager? = null
        private set

    @Volatile
    var callerName: String? = null
        private set

    @Synchronized
    fun acquireHeadless(callId: String, caller: String, mgr: HttpCallAudioManager) {
        audioMgr?.stop()
        audioMgr = mgr
        _activeCallId.value = callId
        callerName = caller
    }

    @Synchronized
    fun release() {
        try { audioMgr?.stop() } catch (_: Exception) {}
        audioMgr = null
        _activeCallId.value = null
        callerName = null
    }
}
