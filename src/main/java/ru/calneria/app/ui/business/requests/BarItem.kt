package ru.calneria.app.ui.business.requests

import androidx.compose.ui.graphics.Color

/**
 * Private to this file, so no other file can construct or reference it.
 */
private data class BarItem(val label: String, val value: Float, val color: Color)
