/*
 * Renders a numeric text field for a custom max-uses count and writes accepted edits back into
 * string state owned by the caller. An edit is stored only when it is six characters or fewer and
 * made entirely of digits. Any other edit is dropped whole, so the field keeps its previous text.
 */
package ru.calneria.app.ui.chats.invites

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

/**
 * Custom max-uses number field; accepts up to six digits.
 */
internal class MaxUsesCustomItem(
    private val maxUsesCustomState: MutableState<String>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        var maxUsesCustom by maxUsesCustomState
        OutlinedTextField(
            value = maxUsesCustom,
            onValueChange = { next ->
                if (next.length <= 6) {
                    // The digit check runs on the whole new text, so a paste such as "12a" is
                    // rejected outright rather than trimmed.
                    if (next.all { it.isDigit() }) {
                        maxUsesCustom = next
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            label = ComposableSingletonsCreateInviteLinkDialogKt.lambda_6,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
        )
    }
}
