/*
 * Holds fixed Compose content as top-level values, each a parameterless composable drawing one
 * Material icon or one Russian label; being top-level, each lambda is created once and reused
 * wherever it is passed into a slot parameter.
 */
package ru.calneria.app.ui.docs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The contentDescription is what screen readers announce, here "Close"; lambda_2 draws the same
 * icon announced as "Delete".
 */
internal val lambda_1: @Composable () -> Unit = {
                         Icon(imageVector = Icons.Default.Close, contentDescription = "Закрыть")
                     }

internal val lambda_2: @Composable () -> Unit = {
                            Icon(imageVector = Icons.Default.Close, contentDescription = "Удалить")
                        }

internal val lambda_3: @Composable () -> Unit = {Text("Пользователю") }

internal val lambda_4: @Composable () -> Unit = {Text("Отделу") }

internal val lambda_5: @Composable () -> Unit = {Text("ID/email/имя") }

/**
 * The RowScope receiver matches row-content slots such as a Material3 Button's content; lambda_13
 * and lambda_15 share this shape.
 */
internal val lambda_6: @Composable RowScope.() -> Unit = {Text("Добавить")}

internal val lambda_7: @Composable () -> Unit = {Text("Одноразовая") }

internal val lambda_8: @Composable () -> Unit = {Text("Публичная") }

internal val lambda_9: @Composable () -> Unit = {Text("Без срока") }

/**
 * With lambda_9 ("no expiry"), these name four periods: day, week, month.
 */
internal val lambda_10: @Composable () -> Unit = {Text("День") }

internal val lambda_11: @Composable () -> Unit = {Text("Неделя") }

internal val lambda_12: @Composable () -> Unit = {Text("Месяц") }

internal val lambda_13: @Composable RowScope.() -> Unit = {Text("Создать")}

/**
 * Announced as "Copy" by screen readers.
 */
internal val lambda_14: @Composable () -> Unit = {
                             Icon(imageVector = Icons.Default.ContentCopy, contentDescription = "Копировать")
                         }

internal val lambda_15: @Composable RowScope.() -> Unit = {Text("Отозвать")}
