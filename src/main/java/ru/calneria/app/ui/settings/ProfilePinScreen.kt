/*
 * Lets the user turn on, change or turn off an app PIN, and pick the launch lock method. The PIN
 * is enabled by handing the current session token and the typed PIN to PinProtection. A successful
 * enable also saves the PIN method, while disabling clears PinProtection and saves the no-lock
 * method. Both text fields keep digits only, and every outcome is reported through one message
 * line below the buttons.
 */
package ru.calneria.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import ru.calneria.app.transport.TransportManager
import ru.calneria.app.util.PinProtection
import ru.calneria.app.util.SecurityMethod

/**
 * PIN-код приложения: включить (токен сессии шифруется ключом из PIN, см. [PinProtection]),
 * сменить или отключить. Включённый PIN запрашивается при запуске. Здесь же выбирается
 * блокировка при запуске: нет, PIN или биометрия ([SecurityMethod]).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfilePinScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Read once on first composition; after that it changes only through this screen's save and
    // disable actions.
    val enabled = remember { mutableStateOf(PinProtection.isEnabled(context)) }
    val pin = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    val message = remember { mutableStateOf<String?>(null) }
    val method = remember { mutableStateOf(SecurityMethod.load(context)) }

    // Persists the method first and then updates the radio state, so the screen shows what was
    // saved.
    fun choose(m: String) {
        SecurityMethod.save(context, m)
        method.value = m
    }

    // The checks run in order and the first failure wins. For example, "123" with a matching
    // confirmation reports the length rule, and a mismatch is reported before a missing session.
    fun save() {
        val token = TransportManager.savedToken
        message.value = when {
            pin.value.length < 4 -> "PIN должен быть не короче 4 цифр"
            pin.value != confirm.value -> "PIN-коды не совпадают"
            token == null -> "Нет активной сессии"
            // Reached only with a long enough, confirmed PIN and a non-null token; a false result
            // leaves the enabled flag and both fields unchanged.
            !PinProtection.enable(context, pin.value, token) -> "Не удалось включить PIN"
            else -> {
                // On success the lock method becomes PIN, the enabled flag is set and both fields
                // are cleared.
                choose(SecurityMethod.PIN)
                enabled.value = true
                pin.value = ""
                confirm.value = ""
                "PIN включён"
            }
        }
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("PIN-код") }, navigationIcon = { BackButtonContent(onBack) }) },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                if (enabled.value) "PIN включён: приложение спросит его при запуске." else "PIN выключен.",
                style = MaterialTheme.typography.bodyMedium,
            )
            // Choosing an option here saves the method at once, whether or not a PIN is set.
            RadioRow(
                title = "Блокировка при запуске",
                options = listOf(SecurityMethod.NONE to "Нет", SecurityMethod.PIN to "PIN-код", SecurityMethod.BIOMETRIC to "Биометрия"),
                current = method.value,
                onChange = ::choose,
            )
            OutlinedTextField(
                value = pin.value,
                onValueChange = { v -> pin.value = v.filter(Char::isDigit) },
                label = { Text(if (enabled.value) "Новый PIN" else "PIN") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = confirm.value,
                onValueChange = { v -> confirm.value = v.filter(Char::isDigit) },
                label = { Text("Повторите PIN") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                modifier = Modifier.fillMaxWidth(),
            )
            // The same action both enables and changes the PIN; either way, enable is called with
            // the newly typed PIN.
            Button(onClick = ::save) { Text(if (enabled.value) "Сменить PIN" else "Включить PIN") }
            if (enabled.value) {
                // Turns protection off first, then switches the launch lock back to none.
                OutlinedButton(onClick = {
                    PinProtection.disable(context)
                    choose(SecurityMethod.NONE)
                    enabled.value = false
                    message.value = "PIN отключён"
                }) { Text("Отключить PIN") }
            }
            message.value?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        }
    }
}
