/*
 * Shared field label lambda showing the Russian word for description.
 */
package ru.calneria.app.ui.blogs.create_blog

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val CreateBlogDescriptionLabelLambda: @Composable () -> Unit = {
  Text(text = "Описание")
}
