/*
 * Asks the server for an audio call and opens the call screen; any exception shows its message in
 * a short toast.
 */
package ru.calneria.app.navigation

import android.content.Context
import android.widget.Toast
import androidx.navigation.NavHostController
import ru.calneria.app.data.api.ApiEndpoints

internal suspend fun startAudioCall(cId: String, navController: NavHostController, encName: String, context: Context, cName: String) {
    try {
        val members = ApiEndpoints.getChatMembers(cId)
        // Picks the member whose displayName equals cName, or else the first member. With no
        // members it returns quietly.
        val target = members.firstOrNull { it.displayName == cName } ?: members.firstOrNull() ?: return
        val resp = ApiEndpoints.requestCall(target.userId, wantVideo = false)
        navController.navigate("call/${resp.callId}/$encName/false?isVideo=false")
    } catch (e: Exception) {
        Toast.makeText(context, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
