/*
 * Shared Compose building blocks for the login, registration and lock screens. AuthForm stacks a
 * fixed app title, a screen title, the caller's fields and an optional error line in a centered,
 * padded column. AuthField is a single-line, full-width outlined input, and AuthButton is a
 * full-width submit button. Screens pass their fields and buttons as the ColumnScope content
 * lambda, so all of them share the same spacing and error placement.
 */
package ru.calneria.app.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

/** Общая раскладка входа, регистрации и блокировки: заголовок, поля, текст ошибки. */
@Composable
internal fun AuthForm(title: String, error: String?, content: @Composable ColumnScope.() -> Unit) {
    // spacedBy with CenterVertically puts 12 dp between children and also centers the whole group
    // vertically in the full-size column.
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Василиса", style = MaterialTheme.typography.headlineMedium)
        Text(title, style = MaterialTheme.typography.titleMedium)
        content()
        // The error text comes after the caller's content and only when it is non-null, so it
        // appears below the submit button and any links.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

@Composable
internal fun AuthField(value: String, onValueChange: (String) -> Unit, label: @Composable () -> Unit, type: KeyboardType) {
    // Masking follows the keyboard type: Password and NumberPassword get dots, and every other
    // type, such as Email or Text, shows plain text.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = label,
        singleLine = true,
        visualTransformation = if (type == KeyboardType.Password || type == KeyboardType.NumberPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = type),
        modifier = Modifier.fillMaxWidth(),
    )
}

/** Кнопка отправки; пока идёт запрос — индикатор вместо текста. */
@Composable
internal fun AuthButton(text: String, isLoading: Boolean, onClick: () -> Unit) {
    // While isLoading is true the button is disabled, so onClick cannot fire again until the
    // caller clears the flag.
    Button(onClick = onClick, enabled = !isLoading, modifier = Modifier.fillMaxWidth()) {
        if (isLoading) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp) else Text(text)
    }
}
