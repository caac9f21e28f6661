package ru.calneria.app.ui.business.requests

import androidx.compose.ui.graphics.Color

/**
 * Color is a Compose Color, unlike RequestCategory, which keeps a hex string.
 */
internal data class PieSlice(val label: String, val value: Float, val color: Color)
