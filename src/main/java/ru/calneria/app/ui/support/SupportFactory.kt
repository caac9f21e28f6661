package ru.calneria.app.ui.support

import androidx.navigation.NavController

/** Открывает мастер создания обращения. Пустые и пробельные параметры в маршрут не попадают,
 * остальные кодируются через Uri.encode. */
fun openSupportCreate(
    navController: NavController,
    category: String? = null,
    subjectKind: String? = null,
    subjectId: String? = null,
) {
    val params = mutableListOf<String>()
    // Blank values are dropped, so the route never carries an empty parameter. Values are encoded,
    // so & or = inside them cannot split the query.
    category?.takeIf { it.isNotBlank() }?.let { params += "category=${android.net.Uri.encode(it)}" }
    subjectKind?.takeIf { it.isNotBlank() }?.let { params += "subject_kind=${android.net.Uri.encode(it)}" }
    subjectId?.takeIf { it.isNotBlank() }?.let { params += "subject_id=${android.net.Uri.encode(it)}" }
    // With no parameters the bare route is used. For example, category "request_other" alone gives
    // "support_create?category=request_other".
    val route = if (params.isEmpty()) "support_create" else "support_create?" + params.joinToString("&")
    navController.navigate(route)
}

/** Открывает мастер с предвыбранной категорией request_birthdate_change. */
fun openBirthDateChangeRequest(navController: NavController) {
    openSupportCreate(navController, "request_birthdate_change")
}

/** Текст тела запроса на смену даты рождения. */
fun formatBirthDateChangeBody(newDate: String, reason: String): String =
    "Новая дата: $newDate. Причина: $reason"
