/*
 * Lets the user send a join request for one chat with an optional note of up to 200 characters.
 * The button disables the form, calls ApiEndpoints.joinRequestSubmit in a coroutine, and either
 * hands control to onSubmitted or shows a readable error under the text field; sending is cleared
 * afterwards in both cases.
 */
package ru.calneria.app.ui.chats.join_requests

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.calneria.app.data.api.ApiEndpoints

/**
 * Заявка на вступление в чат с необязательным сообщением администратору (до 200 символов).
 * privacyMode — режим чата, в котором заявки рассматриваются вручную.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SubmitJoinRequestScreen(
    chatId: String,
    chatName: String,
    privacyMode: String,
    onBack: () -> Unit,
    onSubmitted: () -> Unit,
) {
    var message by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    // Null hides the error text; each new attempt clears it before sending.
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(chatName, maxLines = 1) },
                navigationIcon = { IconButton(onClick = onBack, content = ComposableSingletonsSubmitJoinRequestScreenKt.lambda_1) },
            )
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OutlinedTextField(
                value = message,
                onValueChange = { if (it.length <= 200) message = it },
                modifier = Modifier.fillMaxWidth(),
                label = ComposableSingletonsSubmitJoinRequestScreenKt.lambda_2,
                supportingText = { Text("${message.length}/200") },
                enabled = !sending,
            )
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(
                onClick = {
                    sending = true
                    error = null
                    // onSubmitted navigates, which has to happen on the main thread.
                    scope.launch(Dispatchers.Main) {
                        try {
                            // Surrounding spaces are removed and a blank note is sent as null, so
                            // a note of only spaces submits no message.
                            ApiEndpoints.joinRequestSubmit(chatId, message.trim().ifEmpty { null })
                            // Reached only when the request returned without throwing.
                            onSubmitted()
                        } catch (e: Exception) {
                            // The exception text, which may be null, is turned into a user-facing
                            // message by humanizeJoinError.
                            error = humanizeJoinError(e.message)
                        }
                        // Runs after both the success and the failure path, re-enabling the field
                        // and the button.
                        sending = false
                    }
                },
                enabled = !sending,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // While sending, the label is swapped for a small spinner and the button and field
                // stay disabled, so one tap sends one request.
                if (sending) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Text("Отправить заявку")
            }
        }
    }
}
