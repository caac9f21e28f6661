package ru.calneria.app.ui.business.requests

import androidx.compose.ui.graphics.Color

/**
 * File-private, so no other file in this package can construct or read it.
 */
private data class PieSlice(val label: String, val value: Float, val color: Color)
