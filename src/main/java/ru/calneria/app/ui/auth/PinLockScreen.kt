/*
 * Unlocks with a PIN by passing it to PinProtection.tryUnwrap on a background dispatcher and
 * handing a non-null token to onUnlocked. The remaining attempt count is read from PinProtection
 * on entry and after each failure. A failure also clears the field and sets the wrong flag, which
 * the next keystroke resets. Once the count is zero or less, the unlock button is hidden and only
 * the forgot-PIN action remains.
 */
package ru.calneria.app.ui.auth

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.calneria.app.util.PinProtection

/**
 * Блокировка PIN-кодом: [PinProtection.tryUnwrap] возвращает сохранённый токен сессии,
 * каждая ошибка отнимает попытку; после последней остаётся только «Забыли PIN?».
 */
@Composable
fun PinLockScreen(onUnlocked: (String) -> Unit, onForgotPin: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var pin by remember { mutableStateOf("") }
    var checking by remember { mutableStateOf(false) }
    var attemptsLeft by remember { mutableIntStateOf(PinProtection.attemptsLeft(context)) }
    var wrong by remember { mutableStateOf(false) }
    // Exhaustion takes precedence over the wrong-PIN message, so with 0 attempts left the text
    // only says the attempts are used up.
    val error = when {
        attemptsLeft <= 0 -> "Попытки исчерпаны"
        wrong -> "Неверный PIN. Осталось попыток: $attemptsLeft"
        else -> null
    }

    AuthForm("Введите PIN", error) {
        AuthField(pin, { pin = it; wrong = false }, { Text("PIN") }, KeyboardType.NumberPassword)
        if (attemptsLeft > 0) {
            AuthButton("Разблокировать", checking) {
                // Setting checking before the launch disables the button through AuthButton until
                // the check finishes.
                checking = true
                scope.launch {
                    // PBKDF2 на 150 000 итераций — не в главном потоке.
                    val token = withContext(Dispatchers.Default) { PinProtection.tryUnwrap(context, pin) }
                    checking = false
                    if (token != null) onUnlocked(token) else {
                        // The count is re-read from PinProtection instead of being decremented
                        // here, so the display follows whatever tryUnwrap stored.
                        attemptsLeft = PinProtection.attemptsLeft(context)
                        wrong = true
                        pin = ""
                    }
                }
            }
        }
        TextButton(onClick = onForgotPin) { Text("Забыли PIN?") }
    }
}
