package ru.calneria.app.ui.calls

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.calneria.app.data.api.ApiEndpoints

/**
 * Full-screen incoming call prompt. Rejecting is reported to the server here, while accepting is
 * left entirely to onAccept.
 */
@Composable
fun IncomingCallScreen(
    callId: String,
    callerName: String,
    onAccept: () -> Unit,
    onReject: () -> Unit
) {
    // Tied to this composition, so a reject request still running is cancelled if the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    // Set to true only by the accept tap and never reset here. Once accept is tapped, both buttons
    // stay disabled for as long as this screen is composed, so the call cannot also be rejected.
    var acceptLoading by remember { mutableStateOf(false) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF1E1E2E)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(32.dp)
        ) {
            // Caller info
            Text("Входящий звонок", color = Color.White.copy(0.6f), fontSize = 16.sp)
            Text(callerName, color = Color.White, fontSize = 28.sp, textAlign = TextAlign.Center)

            Spacer(Modifier.height(48.dp))

            Row(
                horizontalArrangement = Arrangement.spacedBy(64.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Reject
                Button(
                    onClick = {
                        scope.launch {
                            // A failed reject request is ignored so that onReject still runs and
                            // the screen closes. onReject waits until the request has finished or
                            // failed.
                            try { ApiEndpoints.rejectCall(callId) } catch (_: Exception) {}
                            onReject()
                        }
                    },
                    modifier = Modifier.size(72.dp),
                    shape = CircleShape,
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFF38BA8)),
                    enabled = !acceptLoading
                ) {
                    Text("✕", color = Color.White, fontSize = 28.sp)
                }

                // Accept
                Button(
                    onClick = {
                        if (acceptLoading) return@Button
                        acceptLoading = true
                        onAccept()
                    },
                    modifier = Modifier.size(72.dp),
                    shape = CircleShape,
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFA6E3A1)),
                    enabled = !acceptLoading
                ) {
                    // While accepting, the button shows a spinner instead of the check mark.
                    if (acceptLoading) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.Black, strokeWidth = 2.dp)
                    } else {
                        Text("✓", color = Color.Black, fontSize = 28.sp)
                    }
                }
            }
        }
    }
}
