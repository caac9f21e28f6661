package ru.calneria.app.ui.business.requests

import androidx.compose.ui.graphics.Color

/**
 * One bar of a chart: label, value and colour.
 */
internal data class BarItem(val label: String, val value: Float, val color: Color)
