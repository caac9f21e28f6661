/*
 * Tracks the user ids that the server reports as being in fallback mode, using the shared
 * transport's event stream. start launches one collector that handles only user_fallback frames
 * and adds or removes the id in an immutable set published through peers. The set stays empty
 * until start runs.
 */
package ru.calneria.app.transport

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.util.DebugLog

/**
 * Пиры, сейчас находящиеся в fallback-режиме. Сервер шлёт кадр user_fallback
 * с user_id и active; по нему пир добавляется в набор или убирается из него.
 */
object FallbackPeers {
    private const val TAG = "FB-PEERS"
    @Volatile private var started = false
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private val _peers = MutableStateFlow<Set<String>>(emptySet())
    val peers: StateFlow<Set<String>> = _peers

    fun start() {
        if (started) return
        started = true
        scope.launch {
            TransportManager.transport.events.collect { frame ->
                if (frame.method != "user_fallback") return@collect
                val userId = frame.payload["user_id"]?.jsonPrimitive?.contentOrNull ?: return@collect
                // A missing or non-boolean active counts as false, so the user is removed.
                val active = frame.payload["active"]?.jsonPrimitive?.booleanOrNull ?: false
                // Adding an id that is already present, or removing an absent one, leaves the set
                // unchanged; for example, u1 true, then u1 false, returns the set to empty.
                _peers.update { if (active) it + userId else it - userId }
                DebugLog.add(TAG, "user_fallback: $userId active=$active")
            }
        }
    }

    /**
     * A null id is never treated as being on fallback.
     */
    fun isOnFallback(userId: String?): Boolean =
        userId != null && userId in _peers.value
}
