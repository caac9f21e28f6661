/*
 * Shared lambda rendering the Russian screen title for blog creation.
 */
package ru.calneria.app.ui.blogs.create_blog

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val CreateBlogTitleLambda: @Composable () -> Unit = {
  Text(text = "Создать блог")
}
