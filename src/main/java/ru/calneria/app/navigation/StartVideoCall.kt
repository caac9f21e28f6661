/*
 * Works like the audio variant but requests video and navigates with isVideo=true.
 */
package ru.calneria.app.navigation

import android.content.Context
import android.widget.Toast
import androidx.navigation.NavHostController
import ru.calneria.app.data.api.ApiEndpoints

internal suspend fun startVideoCall(cId: String, navController: NavHostController, encName: String, context: Context, cName: String) {
    try {
        val members = ApiEndpoints.getChatMembers(cId)
        val target = members.firstOrNull { it.displayName == cName } ?: members.firstOrNull() ?: return
        val resp = ApiEndpoints.requestCall(target.userId, wantVideo = true)
        navController.navigate("call/${resp.callId}/$encName/false?isVideo=true")
    } catch (e: Exception) {
        // Two server error codes get their own messages: one for when the callee is in fallback
        // mode and one for when the caller is, and both suggest an audio call instead. Any other
        // error shows its raw message, and this toast uses the long duration.
        val msg = when (e.message) {
            "callee_on_fallback_video" -> "Звонок по видео невозможен, т.к. у собеседника установлен медленный режим. Попробуйте аудио-звонок."
            "caller_on_fallback_video" -> "В медленном режиме видеозвонки недоступны. Попробуйте аудио-звонок."
            else -> "Ошибка: ${e.message}"
        }
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    }
}
