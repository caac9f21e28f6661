package ru.calneria.app.business.tmp

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.calneria.app.business.BusinessRule

@RunWith(RobolectricTestRunner::class)
class DialogExpTest {
    @get:Rule val app = BusinessRule()

    @Test(timeout = 40_000)
    fun dialogOpenedByClick() {
        app.show {
            var open by remember { mutableStateOf(false) }
            Button(onClick = { open = true }) { Text("Открыть") }
            if (open) AlertDialog(onDismissRequest = {}, confirmButton = { TextButton(onClick = {}) { Text("OK") } },
                text = { OutlinedTextField("", {}, label = { Text("Поле") }) })
        }
        app.compose.onNodeWithText("Открыть").performClick()
        println("EXP clicked")
        app.compose.onNodeWithText("Поле").assertExists()
        println("EXP dialogOpenedByClick ok")
    }
}
