/*
 * Builds a composable confirm button whose click handler, remembered per DatePickerState, passes
 * the picked date back to the caller through shared MutableState holders that also switch which
 * scheduling dialog is shown.
 */
package ru.calneria.app.ui.blogs.create

import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Confirms the picked date: closes the date dialog and opens the time dialog when a date is selected. */
@OptIn(ExperimentalMaterial3Api::class)
internal fun PlainTextModeScreenConfirmButton(
  state: DatePickerState,
  pendingDateMillis: MutableState<Long?>,
  scheduleDateDialog: MutableState<Boolean>,
  scheduleTimeDialog: MutableState<Boolean>,
): @Composable () -> Unit = {
  val onConfirm = remember(state) {
    {
      // Stored before the check below, so a null selection also clears any previously pending
      // date.
      pendingDateMillis.value = state.selectedDateMillis
      scheduleDateDialog.value = false
      // With no date picked, both dialogs end up closed.
      if (pendingDateMillis.value != null) {
        scheduleTimeDialog.value = true
      }
    }
  }
  TextButton(onClick = onConfirm, content = PlainTextModeScreenSingletons.lambda9)
}
