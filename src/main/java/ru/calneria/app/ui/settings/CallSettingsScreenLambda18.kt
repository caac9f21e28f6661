package ru.calneria.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Holds every argument of one row call, so each invoke replays callSettingsHintToggleRow with the
 * same values.
 */
class CallSettingsScreenLambda18(
    val first: String,
    val second: String,
    val firstFlag: Boolean,
    val secondFlag: Boolean,
    val third: String,
    val fourth: String,
    val callback: Function1<Boolean, Unit>,
) {
    @Composable
    operator fun invoke() {
        callSettingsHintToggleRow(first, second, firstFlag, secondFlag, third, fourth, callback)
    }
}

/**
 * Receiver is LazyItemScope, so it fits a lazy list item slot unchanged.
 */
internal val videoQualityHeader: @Composable LazyItemScope.() -> Unit =
    {
        SectionHeader("Качество видео")
    }
