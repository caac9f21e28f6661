/*
 * Shows BusinessScreen and turns its callbacks into navigation. Each organization section key maps
 * to a route built from the organization id and an encoded name. Unknown keys show a short toast
 * instead of navigating. Creating an organization and opening invites go to fixed routes that
 * carry no arguments.
 */
package ru.calneria.app.navigation

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.business.BusinessScreen

class BusinessDestination(private val navController: NavHostController, private val context: Context) {
    @Composable
    operator fun invoke(p1: AnimatedContentScope, p2: NavBackStackEntry) {
        BusinessScreen(
            onCreateOrg = { navController.navigate("createOrg") },
            onOrgSection = { orgId, section, orgName ->
                val nameEnc = Uri.encode(orgName.ifEmpty { "Организация" })
                when (section) {
                    "staff"            -> navController.navigate("bizStaff/$orgId/$nameEnc")
                    "departments"      -> navController.navigate("bizDepartments/$orgId/$nameEnc")
                    "vacancies"        -> navController.navigate("bizVacancies/$orgId/$nameEnc")
                    "requests"         -> navController.navigate("bizRequests/$orgId/$nameEnc")
                    "docs"             -> navController.navigate("bizDocs/$orgId/$nameEnc")
                    "docs_audit"       -> navController.navigate("orgDocsAudit/$orgId")
                    "settings"         -> navController.navigate("bizSettings/$orgId/$nameEnc")
                    "announcements"    -> navController.navigate("bizAnnouncements/$orgId/$nameEnc")
                    "applications"     -> navController.navigate("bizApplications/$orgId/$nameEnc")
                    "security"         -> navController.navigate("bizSecurity/$orgId/$nameEnc")
                    "tasks"            -> navController.navigate("bizTasks/$orgId/$nameEnc")
                    "roles"            -> navController.navigate("bizRoles/$orgId/$nameEnc")
                    "directory"        -> navController.navigate("bizDirectory/$orgId/$nameEnc")
                    "work_calendar"    -> navController.navigate("bizWorkCalendar/$orgId/$nameEnc")
                    "requests_v3"      -> navController.navigate("bizRequestsV3/$orgId/$nameEnc")
                    "overview"         -> navController.navigate("bizOverviewEntry/$orgId/$nameEnc")
                    "org_moderation"   -> navController.navigate("moderation")
                    else               -> Toast.makeText(context, "$section — скоро", Toast.LENGTH_SHORT).show()
                }
            },
            onOpenInvites = { navController.navigate("orgInvites") }
        )
    }
}
