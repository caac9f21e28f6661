/*
 * Consumes transport frames for one call and turns its status events into CallViewModel actions.
 * Only frames whose payload call_id matches the constructor's callId have any effect, and other
 * methods and unknown statuses are ignored. An accepted status marks the call active and copies
 * the peer fields. It then connects the data plane to TransportManager.host, using the token, port
 * and codec from the same payload.
 */
package ru.calneria.app.ui.calls

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.transport.CallCodec
import ru.calneria.app.transport.Frame
import ru.calneria.app.transport.TransportManager
import ru.calneria.app.util.DebugLog

internal class CallEventCollector(
    private val callId: String,
    private val viewModel: CallViewModel,
) : FlowCollector<Frame> {
    override suspend fun emit(value: Frame) {
        when (value.method) {
            "call_status_changed" -> {
                val cid = value.payload["call_id"]?.jsonPrimitive?.contentOrNull
                val status = value.payload["status"]?.jsonPrimitive?.contentOrNull
                DebugLog.add("CALL-VM", "call_status_changed: call=$cid status=$status")
                // Frames for other calls, or with a missing status, fall through with no action.
                if (cid == callId && status != null) {
                    when (status) {
                        "accepted" -> {
                            viewModel.setCallActive()
                            viewModel.applyPeerFields(value.payload)
                            // Call accepted: connect the data plane with the token from the event
                            val token = value.payload["data_token"]?.jsonPrimitive?.contentOrNull
                            // A missing or non-integer data_port falls back to 9096.
                            val dataPort = value.payload["data_port"]?.jsonPrimitive?.intOrNull ?: 9096
                            val codecStr = value.payload["codec"]?.jsonPrimitive?.contentOrNull
                            // Any codec value other than raw_pcm selects Opus, including a missing
                            // one; for example "opus" or null both give CallCodec.Opus.
                            val codec = if (codecStr == "raw_pcm") CallCodec.RawPcm else CallCodec.Opus
                            // Without a token the data plane is not connected, even though the
                            // call was already marked active above.
                            if (token != null) {
                                DebugLog.add("CALL-VM", "[DP] token=${token.take(8)} codec=$codec")
                                val host = TransportManager.host
                                viewModel.connectDataPlane(host, dataPort, callId, token, codec)
                            } else {
                                DebugLog.add("CALL-VM", "[DP] no data_token in event!")
                            }
                        }
                        "rejected" -> viewModel.onCallEnded("rejected")
                        "ended", "missed" -> viewModel.onCallEnded(status)
                        "timeout" -> viewModel.onCallEnded(status)
                    }
                }
            }
            "call_ended" -> {
                val cid = value.payload["call_id"]?.jsonPrimitive?.contentOrNull
                // call_ended always ends the call with status "ended", whatever else the payload
                // holds.
                if (cid == callId) viewModel.onCallEnded("ended")
            }
        }
    }
}
