package ru.calneria.app.ui.chats.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * With no text beside it, this description is all accessibility services can announce.
 */
internal val backIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад") }

// Slot that renders nothing.
internal val emptyContent: @Composable () -> Unit = {}
