package ru.calneria.app.ui.calls

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Входящий звонок, ждущий показа экрана звонка. AppNavigation собирает [incomingCall],
 * открывает экран и сбрасывает значение через [consumed].
 */
object CallRouter {
    private val _incomingCall = MutableStateFlow<IncomingCallData?>(null)
    val incomingCall: StateFlow<IncomingCallData?> = _incomingCall.asStateFlow()

    /** Звонок пришёл по событию сервера: экран ждёт ответа пользователя. */
    fun onIncomingCall(callId: String, callerName: String, isVideo: Boolean) {
        _incomingCall.value = IncomingCallData(callId, callerName, isVideo)
    }

    /** Пользователь уже принял звонок (уведомление, экран блокировки): экран принимает его сам. */
    fun acceptFromLockscreen(callId: String, callerName: String, isVideo: Boolean) {
        _incomingCall.value = IncomingCallData(callId, callerName, isVideo, autoAccept = true)
    }

    fun consumed() {
        _incomingCall.value = null
    }
}
