package ru.calneria.app.ui.settings

import androidx.compose.runtime.Composer

/**
 * Holds every argument of one row call, so each invoke replays callSettingsRowRestart with the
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
    val changed: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, force: Int) {
        // changed is fixed at construction; only force can differ between invokes.
        callSettingsRowRestart(first, second, firstFlag, secondFlag, third, fourth, callback, changed, composer, force)
    }
}
