/*
 * Holds a date string with created and done values as one timeline point.
 */
package ru.calneria.app.ui.business.requests

internal data class TimelinePoint(val date: String, val created: Float, val done: Float)
