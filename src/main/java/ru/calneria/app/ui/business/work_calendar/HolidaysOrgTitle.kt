/*
 * Title text that puts a holidays label before the organization name.
 */
package ru.calneria.app.ui.business.work_calendar

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun HolidaysOrgTitle(orgName: String) {
    Text("Праздники: $orgName")
}
