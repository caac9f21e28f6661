/*
 * Shared back-arrow icon lambda; the AutoMirrored arrow flips in right-to-left layouts and carries
 * a Russian accessibility label.
 */
package ru.calneria.app.ui.blogs.create_blog

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val CreateBlogBackIconLambda: @Composable () -> Unit = {
  Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = "Назад"
  )
}
