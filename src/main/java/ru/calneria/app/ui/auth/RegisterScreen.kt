/*
 * Works like the login screen with an extra name field. The three saveable inputs go to
 * AuthViewModel.register, the view model's loading and error drive the form, and a true isLoggedIn
 * triggers onRegister.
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

/** Регистрация: имя, email, пароль; успех — [AuthUiState.isLoggedIn]. */
@Composable
fun RegisterScreen(
    viewModel: AuthViewModel,
    onRegister: () -> Unit,
    onBackToLogin: () -> Unit,
) {
    val state = viewModel.uiState
    var name by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    // The effect reruns whenever isLoggedIn changes and calls onRegister once registration leaves
    // the view model logged in.
    LaunchedEffect(state.isLoggedIn) { if (state.isLoggedIn) onRegister() }

    AuthForm("Регистрация", state.error) {
        AuthField(name, { name = it; viewModel.clearError() }, { Text("Имя") }, KeyboardType.Text)
        AuthField(email, { email = it; viewModel.clearError() }, { Text("Email") }, KeyboardType.Email)
        AuthField(password, { password = it; viewModel.clearError() }, PasswordLabel, KeyboardType.Password)
        // register takes email, password and name in that order, unlike the on-screen order of
        // name, email and password.
        AuthButton("Зарегистрироваться", state.isLoading) { viewModel.register(email, password, name) }
        TextButton(onClick = onBackToLogin) { Text("Уже есть аккаунт? Войти") }
    }
}
