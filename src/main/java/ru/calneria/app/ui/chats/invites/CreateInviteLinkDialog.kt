/*
 * Shows a Compose alert dialog that collects invite-link settings and calls onCreate only when the
 * confirm checks pass. Remembered local state holds each setting. The radio rows, input items and
 * checkbox write into that state, and the confirm click reads all of it in one pass. A custom
 * expiry goes through a DatePickerDialog and then a TimePickerDialog. Its future-time check runs
 * again on confirm, because time passes between picking and pressing. Private helpers draw the
 * choice rows, the picker field and the approval checkbox.
 */
package ru.calneria.app.ui.chats.invites

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Calendar

/**
 * Диалог создания invite-ссылки:
 *  - vanity-слаг (только для публичных privacy-modes),
 *  - max_uses (radio: безлимит / фиксированные варианты / своё число),
 *  - expires_at ISO8601 (вариант из списка или custom через DatePicker),
 *  - requires_approval toggle.
 */
@Composable
fun CreateInviteLinkDialog(
  chatPrivacyMode: String,
  onDismiss: () -> Unit,
  onCreate: (vanitySlug: String?, maxUses: Int?, expiresAt: String?, requiresApproval: Boolean) -> Unit,
) {
  // Unlimited is the default, so confirming without touching the radios sends null for maxUses.
  var maxUsesChoice by remember { mutableStateOf(MaxUsesChoice.Unlimited) }
  // The MutableState holder is kept as a value because MaxUsesCustomItem receives it whole, while
  // this function reads the same state through the delegated var below.
  val maxUsesCustomState = remember { mutableStateOf("") }
  var maxUsesCustom by maxUsesCustomState
  var expiresChoice by remember { mutableStateOf(ExpiresChoice.None) }
  // vanity_slug активен только для public_open / public / public_no_approval.
  val vanityEnabled = chatPrivacyMode == "public_open" ||
    chatPrivacyMode == "public" ||
    chatPrivacyMode == "public_no_approval"
  // As with the custom count, VanityItem gets the holder itself and the confirm click reads the
  // trimmed text through vanitySlug.
  val vanitySlugState = remember { mutableStateOf("") }
  var vanitySlug by vanitySlugState
  var requiresApproval by remember { mutableStateOf(false) }
  // customExpiresAt — epoch millis момента, выбранного через DatePicker/TimePicker.
  // null = ничего не задавал.
  var customExpiresAt by remember { mutableStateOf<Long?>(null) }
  // validationError — текст ошибки под полем custom-даты. Сбрасывается после
  // выбора корректного момента.
  var validationError by remember { mutableStateOf<String?>(null) }

  // The platform picker dialogs need an Android Context, so it is read here during composition.
  val context = LocalContext.current

  /**
   * Открывает DatePicker → TimePicker и записывает выбранный момент в customExpiresAt.
   * Момент в прошлом не принимается — вместо этого выставляется validationError.
   */
  fun openPicker() {
    val now = Calendar.getInstance()
    // A moment picked earlier reopens the pickers on that moment. Otherwise they start tomorrow at
    // 12:00:00.000 local time, so opening at 18:30 starts them at the next day, 12:00.
    val initial = customExpiresAt?.let { millis ->
      Calendar.getInstance().apply { timeInMillis = millis }
    } ?: now.apply { add(Calendar.DATE, 1); set(Calendar.HOUR_OF_DAY, 12); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }

    // The time picker is built and shown inside the date callback, so the time step appears only
    // after a date is confirmed. Cancelling either dialog leaves customExpiresAt unchanged.
    val date = DatePickerDialog(
      context,
      { _, year, month, day ->
        val timePicker = TimePickerDialog(
          context,
          { _, hour, minute ->
            val target = Calendar.getInstance().apply {
              set(year, month, day, hour, minute, 0)
              set(Calendar.MILLISECOND, 0)
            }
            // Seconds and milliseconds are zeroed, so picking the current minute gives a target at
            // or before now and is rejected. The previously accepted value stays while the error
            // shows.
            if (target.timeInMillis <= System.currentTimeMillis()) {
              validationError = "Дата должна быть в будущем."
            } else {
              customExpiresAt = target.timeInMillis
              validationError = null
            }
          },
          initial.get(Calendar.HOUR_OF_DAY),
          initial.get(Calendar.MINUTE),
          true,
        )
        timePicker.show()
      },
      initial.get(Calendar.YEAR),
      initial.get(Calendar.MONTH),
      initial.get(Calendar.DAY_OF_MONTH),
    )
    // This blocks only earlier days, since today stays selectable, so the time check in the
    // callback is still needed.
    date.datePicker.minDate = System.currentTimeMillis()
    date.show()
  }

  AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = {
      TextButton(
        onClick = {
          val maxUses = when (maxUsesChoice) {
            // Null is what onCreate receives for the unlimited choice.
            MaxUsesChoice.Unlimited -> null
            // An empty entry, or digits beyond the Int range, keeps the dialog open without
            // calling onCreate.
            MaxUsesChoice.Custom -> maxUsesCustom.toIntOrNull() ?: return@TextButton
            else -> maxUsesChoice.value
          }
          val expiresAt = when (expiresChoice) {
            // A Custom expiry is checked again at confirm time. On either error the message
            // appears under the picker field and onCreate is not called.
            ExpiresChoice.Custom -> {
              val millis = customExpiresAt
              if (millis == null) {
                validationError = "Выберите дату и время."
                return@TextButton
              }
              // Момент должен быть в будущем.
              if (millis <= System.currentTimeMillis()) {
                validationError = "Дата должна быть в будущем."
                return@TextButton
              }
              // Instant.toString writes ISO-8601 in UTC with a trailing Z, whatever zone the
              // moment was picked in. It has no fractional seconds here because milliseconds were
              // zeroed.
              Instant.ofEpochMilli(millis).toString()
            }
            else -> expiresChoice.computeIso()
          }
          // Пустой vanity_slug после trim передаётся как null.
          val trimmedVanity = vanitySlug.trim().takeIf { it.isNotEmpty() }
          onCreate(trimmedVanity, maxUses, expiresAt, requiresApproval)
        },
      ) { Text("Создать") }
    },
    dismissButton = {
      TextButton(onClick = onDismiss) { Text("Отменить") }
    },
    title = { Text("Создать ссылку-приглашение") },
    text = {
      // Каждый radio/toggle — отдельный `item{}`; высота ограничена 480dp,
      // содержимое прокручивается.
      LazyColumn(
        modifier = Modifier.heightIn(max = 480.dp),
      ) {
        // vanity_slug-поле — первым. Enabled только для
        // public_* privacy-modes (см. `vanityEnabled`).
        item { with(VanityItem(vanityEnabled, vanitySlugState)) { invoke() } }
        item { HorizontalDivider() }
        // One row per enum constant, in declaration order. Picking Custom makes the input item
        // below appear on the next recomposition.
        items(MaxUsesChoice.values().toList()) { option ->
          MaxUsesRadio(option, maxUsesChoice) { maxUsesChoice = it }
        }
        // The custom text lives in maxUsesCustomState, not in the item, so hiding and reselecting
        // Custom shows the earlier entry.
        if (maxUsesChoice == MaxUsesChoice.Custom) {
          item { with(MaxUsesCustomItem(maxUsesCustomState)) { invoke() } }
        }
        item { HorizontalDivider() }
        item { Text("Срок действия", style = MaterialTheme.typography.labelLarge) }
        items(ExpiresChoice.values().toList()) { option ->
          ExpiresRadio(option, expiresChoice) { choice ->
            expiresChoice = choice
            // Leaving Custom clears the error but keeps customExpiresAt, so returning to Custom
            // shows the earlier moment.
            if (choice != ExpiresChoice.Custom) validationError = null
          }
        }
        if (expiresChoice == ExpiresChoice.Custom) {
          item {
            ExpiresAtPickerField(
              valueText = customExpiresAt?.let { formatLocalDateTime(it) } ?: "Не выбрано",
              onTap = { openPicker() },
              errorText = validationError,
            )
          }
        }
        item { HorizontalDivider() }
        item { ApprovalCheckbox(requiresApproval) { requiresApproval = it } }
      }
    },
  )
}

/**
 * Formats in the device zone with a 24-hour pattern. If formatting throws, the raw millis are
 * shown as text instead.
 */
private fun formatLocalDateTime(epochMillis: Long): String = try {
  Instant.ofEpochMilli(epochMillis)
    .atZone(ZoneId.systemDefault())
    .format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"))
} catch (_: Exception) {
  epochMillis.toString()
}

// Строка выбора варианта: радиокнопка и подпись, нажатие по всей строке.
@Composable
private fun ChoiceRow(label: String, selected: Boolean, onClick: () -> Unit) {
  // Both the row and the radio button call onClick, so a tap anywhere on the line selects the
  // option.
  Row(Modifier.clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
    RadioButton(selected = selected, onClick = onClick)
    Text(label)
  }
}

/**
 * MaxUsesRadio and ExpiresRadio only adapt an enum constant to ChoiceRow, marking it selected by
 * equality with the current choice.
 */
@Composable
private fun MaxUsesRadio(option: MaxUsesChoice, selected: MaxUsesChoice, onSelect: (MaxUsesChoice) -> Unit) =
  ChoiceRow(option.label, option == selected) { onSelect(option) }

@Composable
private fun ExpiresRadio(option: ExpiresChoice, selected: ExpiresChoice, onSelect: (ExpiresChoice) -> Unit) =
  ChoiceRow(option.label, option == selected) { onSelect(option) }

/**
 * The error line is drawn under the button only while errorText is non-null.
 */
@Composable
private fun ExpiresAtPickerField(valueText: String, onTap: () -> Unit, errorText: String?) {
  Column {
    TextButton(onClick = onTap) { Text(valueText) }
    if (errorText != null) Text(errorText, color = MaterialTheme.colorScheme.error)
  }
}

@Composable
private fun ApprovalCheckbox(checked: Boolean, onChange: (Boolean) -> Unit) {
  // A row tap sends the negated current value, while the checkbox passes its new value itself.
  // Both paths end in the same onChange.
  Row(Modifier.clickable { onChange(!checked) }, verticalAlignment = Alignment.CenterVertically) {
    Checkbox(checked = checked, onCheckedChange = onChange)
    Text("С модерацией")
  }
}
