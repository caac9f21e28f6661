/*
 * Holds ready-made Compose content lambdas for a work-calendar screen: back-arrow icons and fixed
 * Russian text labels for fields, buttons and dialogs. Each is stored once as a val, so every
 * place that passes one into a slot shares the same lambda instance.
 */
package ru.calneria.app.ui.business.work_calendar

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Internal visibility limits these lambdas to code in the same module.
 */
internal object ComposableSingletonsWorkCalendarScreenKt {
  /**
   * "Назад" (Back) is the icon's content description, the text accessibility services read aloud.
   */
  internal val lambda_1: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад")
      }


  internal val lambda_2: @Composable () -> Unit = {
        Text("Часовой пояс (IANA)") }


  /**
   * The label only tells the user to type HH:MM; it does not check the entered value.
   */
  internal val lambda_3: @Composable () -> Unit = {
        Text("Начало (HH:MM)") }


  internal val lambda_4: @Composable () -> Unit = {
        Text("Конец (HH:MM)") }


  internal val lambda_5: @Composable () -> Unit = {
        Text("Обед начало") }


  internal val lambda_6: @Composable () -> Unit = {
        Text("Обед конец") }


  /**
   * The RowScope receiver fits slots whose content is laid out in a row, such as button content;
   * the plain () -> Unit lambdas fit label and title slots.
   */
  internal val lambda_7: @Composable RowScope.() -> Unit = {
        Text("Сохранить") }


  internal val lambda_8: @Composable RowScope.() -> Unit = {
        Text("Открыть") }


  /**
   * Same icon and description as lambda_1, but a separate instance.
   */
  internal val lambda_9: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад")
      }


  internal val lambda_10: @Composable RowScope.() -> Unit = {
        Text("Импорт РФ") }


  internal val lambda_11: @Composable () -> Unit = {
            Text("+")
          }


  internal val lambda_12: @Composable RowScope.() -> Unit = {
        Text("Удалить") }


  internal val lambda_13: @Composable RowScope.() -> Unit = {
              Text("Добавить")
            }


  internal val lambda_14: @Composable RowScope.() -> Unit = {
              Text("Отмена")
            }


  internal val lambda_15: @Composable () -> Unit = {
        Text("Новая запись") }


  internal val lambda_16: @Composable () -> Unit = {
              Text("Название") }


  internal val lambda_17: @Composable RowScope.() -> Unit = {
              Text("OK")
            }


  internal val lambda_18: @Composable RowScope.() -> Unit = {
              Text("Отмена")
            }


  internal val lambda_19: @Composable RowScope.() -> Unit = {
              Text("Импортировать")
            }


  internal val lambda_20: @Composable RowScope.() -> Unit = {
              Text("Отмена")
            }


  /**
   * Title text for importing Russian public holidays.
   */
  internal val lambda_21: @Composable () -> Unit = {
        Text("Импорт государственных праздников РФ") }


  /**
   * "Год" means Year.
   */
  internal val lambda_22: @Composable () -> Unit = {
            Text("Год")
          }

}
