/*
 * Shows a lock form that unlocks through the system biometric prompt, calling onUnlocked on
 * success and showing the system error text otherwise. The prompt lambda runs once when the screen
 * first composes and again from the unlock button. Below Android 9 it does nothing, the error is
 * preset and only the logout button remains.
 */
package ru.calneria.app.ui.auth

import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

/**
 * Блокировка биометрией через системный [BiometricPrompt] (Android 9+): запрос открывается сразу
 * и по кнопке. Где его нет, остаётся только выход из аккаунта.
 */
@Composable
fun BiometricLockScreen(onUnlocked: () -> Unit, onLogout: () -> Unit) {
    val context = LocalContext.current
    val available = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
    // The starting error depends only on availability. After that, only onAuthenticationError
    // replaces it, and a null errString clears it.
    var error by remember { mutableStateOf<String?>(if (available) null else "Биометрия недоступна на этом устройстве") }
    val prompt = {
        if (available) {
            BiometricPrompt.Builder(context)
                .setTitle("Василиса")
                .setNegativeButton("Отмена", context.mainExecutor) { _, _ -> }
                .build()
                .authenticate(CancellationSignal(), context.mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult?) = onUnlocked()
                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) { error = errString?.toString() }
                })
        }
    }
    // Keyed on Unit, the automatic prompt runs once each time the screen enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) { prompt() }

    AuthForm("Приложение заблокировано", error) {
        if (available) AuthButton("Разблокировать", false) { prompt() }
        TextButton(onClick = onLogout) { Text("Выйти") }
    }
}
