/*
 * Recomputes whether the notifications banner should appear and writes the result into the shared
 * visibility state on each call.
 */
package ru.calneria.app.navigation

import android.content.Context
import androidx.compose.runtime.MutableState
import ru.calneria.app.ui.onboarding.shouldShowNotificationsBanner

class NotificationBannerCheck(private val context: Context, private val notifBannerVisible: MutableState<Boolean>) {
    operator fun invoke() { notifBannerVisible.value = shouldShowNotificationsBanner(context) }
}
