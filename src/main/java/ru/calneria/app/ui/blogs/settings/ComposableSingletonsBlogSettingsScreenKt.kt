/*
 * Holds fixed composable lambdas for a blog settings UI: a bold title, a back-arrow icon, field
 * labels, and button and dialog texts. Each lambda is created once as a val of an internal object,
 * so every reader gets the same instance, and none captures any state. Lambdas with a RowScope
 * receiver can only be passed where RowScope content is expected, such as Material 3 button slots.
 */
package ru.calneria.app.ui.blogs.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object `ComposableSingletons$BlogSettingsScreenKt` {
   internal val `lambda-1`: @Composable () -> Unit = {
      Text("Настройки блога", fontWeight = FontWeight.Bold)
   }

   /**
    * "Назад" ("Back") is the icon's content description, which accessibility services read aloud.
    */
   internal val `lambda-2`: @Composable () -> Unit = {
      Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад")
   }

   internal val `lambda-3`: @Composable () -> Unit = {
      Text("Название блога")
   }

   internal val `lambda-4`: @Composable () -> Unit = {
      Text("Описание")
   }

   internal val `lambda-5`: @Composable () -> Unit = {
      Text("URL аватара")
   }

   internal val `lambda-6`: @Composable () -> Unit = {
      Text("URL обложки")
   }

   /**
    * The label is always the literal "100"; it reads no value.
    */
   internal val `lambda-7`: @Composable () -> Unit = {
      Text("100")
   }

   internal val `lambda-8`: @Composable RowScope.() -> Unit = {
      Text("Включить")
   }

   internal val `lambda-9`: @Composable RowScope.() -> Unit = {
      Text("Отмена")
   }

   internal val `lambda-10`: @Composable () -> Unit = {
      Text("Включить промо?")
   }

   internal val `lambda-11`: @Composable () -> Unit = {
      Text("Включая промо вы соглашаетесь с повышенной комиссией платформы.")
   }

   internal val `lambda-12`: @Composable RowScope.() -> Unit = {
      Text("Выбрать темы")
   }

   internal val `lambda-13`: @Composable RowScope.() -> Unit = {
      Text("Обновить")
   }

   internal val `lambda-14`: @Composable RowScope.() -> Unit = {
      Text("Разбанить")
   }

   /**
    * The colour is read from MaterialTheme.colorScheme.error, so it follows whatever theme
    * encloses the composition.
    */
   internal val `lambda-15`: @Composable RowScope.() -> Unit = {
      Text("Удалить", color = MaterialTheme.colorScheme.error)
   }

   internal val `lambda-16`: @Composable RowScope.() -> Unit = {
      Text("Отмена")
   }

   internal val `lambda-17`: @Composable () -> Unit = {
      Text("Удалить блог?")
   }

   /**
    * The warning is display text only; it takes no action.
    */
   internal val `lambda-18`: @Composable () -> Unit = {
      Text("Подтвердите удаление. Восстановить блог можно будет только через поддержку.")
   }
}
