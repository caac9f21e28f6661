/*
 * Sends one call command (accept, reject or end) over a Push2WsClient created only for that
 * command. runCommand starts the client with the token from PushTokenStore, polls until the socket
 * reports open, runs the given block and stops the client in every outcome. Callers get null when
 * the socket fails to open in time or the command throws.
 */
package ru.calneria.app.push2

import android.content.Context
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import ru.calneria.app.util.DebugLog

object Push2OneShot {

    private const val TAG = "Push2OneShot"
    /**
     * Upper bound for the open wait; with 80 ms polling steps that is about 62 checks.
     */
    private const val WAIT_OPEN_MS = 5000L

    suspend fun accept(context: Context, callId: String): JSONObject? =
        runCommand(context) { client -> client.acceptCall(callId) }

    suspend fun reject(context: Context, callId: String): JSONObject? =
        runCommand(context) { client -> client.rejectCall(callId) }

    suspend fun end(context: Context, callId: String): JSONObject? =
        runCommand(context) { client -> client.endCall(callId) }

    private suspend fun runCommand(
        context: Context,
        block: suspend (Push2WsClient) -> JSONObject?
    ): JSONObject? {
        val appCtx = context.applicationContext
        val client = Push2WsClient(appCtx, PushTokenStore.getOrCreateToken(context))
        client.start()
        try {
            // Poll until the socket is open, giving up after WAIT_OPEN_MS
            withTimeoutOrNull(WAIT_OPEN_MS) {
                while (!client.isOpen()) {
                    delay(80)
                }
            }
            // Checked again because a timed-out withTimeoutOrNull just returns null and the code
            // goes on.
            if (!client.isOpen()) {
                DebugLog.add(TAG, "WS не поднялся за ${WAIT_OPEN_MS}мс — abort")
                return null
            }
            return block(client)
        } catch (t: Exception) {
            // Rethrows if the caller's coroutine was cancelled, so cancellation is not logged and
            // swallowed as a command failure.
            currentCoroutineContext().ensureActive()
            DebugLog.add(TAG, "runCommand failed: ${t.message}")
            return null
        } finally {
            // Runs after success, abort, failure and cancellation alike, so the started client is
            // always stopped.
            client.stop()
        }
    }
}
