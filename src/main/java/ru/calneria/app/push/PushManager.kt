/*
 * Keeps push registration state in the private "calneria_push" preferences and drives PushService
 * from it. registerAndStart gets a device uid and asks the server for a topic through a
 * push_register request. It then saves the topic and uid and starts the service. unregisterAndStop
 * stops the service, wipes the preferences and sends push_unregister. First registration marks the
 * battery hint pending, consumeBatteryHintPending reads that, and markBatteryHintShown settles it;
 * only the shown flag survives unregistering.
 */
package ru.calneria.app.push

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.put
import ru.calneria.app.transport.TransportManager
import ru.calneria.app.util.DebugLog
import ru.calneria.app.util.DeviceKeyStore

object PushManager {
    const val PREFS = "calneria_push"
    const val KEY_TOPIC = "topic"
    const val KEY_DEVICE_UID = "device_uid"
    const val KEY_BATTERY_HINT_SHOWN = "battery_hint_shown"
    const val KEY_BATTERY_HINT_PENDING = "battery_hint_pending"

    /** True if the battery optimization hint is pending and has not been shown yet. */
    fun consumeBatteryHintPending(context: Context): Boolean {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The shown flag wins, so this returns false once the hint was shown, even if pending is
        // still set; nothing is changed here.
        if (sp.getBoolean(KEY_BATTERY_HINT_SHOWN, false)) return false
        return sp.getBoolean(KEY_BATTERY_HINT_PENDING, false)
    }

    /**
     * Writes both flags in one synchronous commit, so consumeBatteryHintPending returns false from
     * then on.
     */
    fun markBatteryHintShown(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_BATTERY_HINT_SHOWN, true)
            .putBoolean(KEY_BATTERY_HINT_PENDING, false)
            .commit()
    }

    /**
     * Register device with the server and start push service.
     */
    suspend fun registerAndStart(context: Context) {
        // The uid is fetched and cached before the topic check, so it is stored even when an
        // existing topic is reused.
        val deviceUid = getOrCreateDeviceUid(context)
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        // Already have a topic — just start the service
        if (sp.getString(KEY_TOPIC, null) != null) {
            DebugLog.add("PUSH", "reusing existing topic (starting service)")
            PushService.startIfTopicSaved(context)
            return
        }

        try {
            val response = withContext(Dispatchers.IO) {
                TransportManager.transport.sendRequest("push_register", buildJsonObject {
                    put("device_uid", deviceUid)
                })
            }
            val data = response.payload
            // A missing or non-boolean "ok" counts as false, as does a missing "topic" for the
            // topic.
            val ok = (data["ok"] as? JsonElement)?.jsonPrimitive?.booleanOrNull ?: false
            val topic = (data["topic"] as? JsonElement)?.jsonPrimitive?.contentOrNull
            if (ok && topic != null) {
                // The topic was null at the earlier check, so in practice this depends only on the
                // shown flag.
                val isFirstRegistration = !sp.getBoolean(KEY_BATTERY_HINT_SHOWN, false) &&
                    sp.getString(KEY_TOPIC, null) == null
                val editor = sp.edit()
                    .putString(KEY_TOPIC, topic)
                    .putString(KEY_DEVICE_UID, deviceUid)
                // Mark pending flag — batteryHintShown stays false until the hint is actually displayed.
                if (isFirstRegistration) {
                    editor.putBoolean(KEY_BATTERY_HINT_PENDING, true)
                }
                editor.commit()
                DebugLog.add("PUSH", "registered topic=${topic.take(8)}... device=${deviceUid.take(8)}... first=$isFirstRegistration")
                PushService.startIfTopicSaved(context)
            } else {
                DebugLog.add("PUSH", "push_register failed (no topic in response)")
            }
        } catch (e: Exception) {
            DebugLog.add("PUSH", "push_register exception: ${e.message}")
        }
    }

    /**
     * Unregister device from the server and stop push service.
     */
    suspend fun unregisterAndStop(context: Context) {
        // The service is stopped before the preferences it reads are cleared.
        PushService.stop(context)
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Both values are read before clear(), which would otherwise erase them.
        val deviceUid = sp.getString(KEY_DEVICE_UID, null)
        val batteryHintShown = sp.getBoolean(KEY_BATTERY_HINT_SHOWN, false)
        // Keep the shown flag across the clear
        val editor = sp.edit().clear()
        if (batteryHintShown) {
            editor.putBoolean(KEY_BATTERY_HINT_SHOWN, true)
        }
        editor.commit()

        // Local state is already cleared; without a stored uid there is nothing to name in the
        // server request.
        if (deviceUid == null) return
        try {
            withContext(Dispatchers.IO) {
                TransportManager.transport.sendRequest("push_unregister", buildJsonObject {
                    put("device_uid", deviceUid)
                })
            }
            DebugLog.add("PUSH", "unregistered from server")
        } catch (e: Exception) {
            DebugLog.add("PUSH", "unregister exception: ${e.message}")
        }
    }

    /**
     * Returns the cached uid, or fetches it from DeviceKeyStore and caches it; unregistering
     * clears the cache, so it is fetched again later.
     */
    private fun getOrCreateDeviceUid(context: Context): String {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val existing = sp.getString(KEY_DEVICE_UID, null)
        if (existing != null) return existing
        val uid = DeviceKeyStore.getDeviceUid(context)
        sp.edit().putString(KEY_DEVICE_UID, uid).commit()
        return uid
    }
}
