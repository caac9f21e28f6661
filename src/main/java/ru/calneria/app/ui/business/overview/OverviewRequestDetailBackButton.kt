/*
 * A back-arrow icon button for the request detail view, mirrored in right-to-left layouts; a tap
 * only calls onBack, so the caller handles navigation.
 */
package ru.calneria.app.ui.business.overview

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun OverviewRequestDetailBackButton(onBack: () -> Unit) { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад") } }
