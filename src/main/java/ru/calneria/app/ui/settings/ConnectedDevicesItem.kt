/*
 * Renders one lazy-list row for items[index]: marks it current when its deviceUid equals
 * currentDeviceUid, hands DeviceRow a callback that writes the device into revokeTarget, and draws
 * a divider below.
 */
package ru.calneria.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.ConnectedDevicesItem(
    items: List<PushDevice>,
    index: Int,
    currentDeviceUid: String?,
    revokeTarget: MutableState<PushDevice?>
) {
    val device = items[index]
    // A null currentDeviceUid marks no row as current.
    val isCurrent = device.deviceUid == currentDeviceUid

    // Revoke action is remembered per device
    val onRevokeClick = remember(device) {
        RevokeRequestAction(device, revokeTarget)
    }

    DeviceRow(
        device = device,
        isCurrent = isCurrent,
        onRevoke = onRevokeClick
    )
    HorizontalDivider()
}
