/*
 * Keeps email and password in saveable state and sends them to AuthViewModel.login from the submit
 * button. The view model's loading flag and error drive the shared auth form.
 */
package ru.calneria.app.ui.auth

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import ru.calneria.app.ui.chats.PasswordLabel

/** Вход по email и паролю; успех — [AuthUiState.isLoggedIn]. */
@Composable
fun LoginScreen(
    authViewModel: AuthViewModel,
    onLoginSuccess: () -> Unit,
    onNavigateToRegister: () -> Unit,
) {
    val state = authViewModel.uiState
    // rememberSaveable keeps the typed values across configuration changes such as rotation.
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    // Keyed on isLoggedIn, the effect restarts whenever the flag changes and navigates once it is
    // true. This includes the case where the screen opens already logged in.
    LaunchedEffect(state.isLoggedIn) { if (state.isLoggedIn) onLoginSuccess() }

    AuthForm("Вход", state.error) {
        // Every keystroke clears the view model error, so a failed attempt's message disappears as
        // soon as the user edits.
        AuthField(email, { email = it; authViewModel.clearError() }, { Text("Email") }, KeyboardType.Email)
        AuthField(password, { password = it; authViewModel.clearError() }, PasswordLabel, KeyboardType.Password)
        AuthButton("Войти", state.isLoading) { authViewModel.login(email, password) }
        TextButton(onClick = onNavigateToRegister) { Text("Нет аккаунта? Регистрация") }
    }
}
