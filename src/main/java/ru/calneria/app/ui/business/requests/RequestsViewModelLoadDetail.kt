/*
 * Fetches one request by id from the transport API, turns the returned JSON object into a
 * RequestDetail with its categories and executors, publishes it on the model's _detail, and then
 * asks the model to load messages for the same id. Missing fields fall back to defaults.
 * Permission flags count as granted only when their content is exactly "true". Any exception
 * thrown inside the block ends up as text on the model's _error.
 */
package ru.calneria.app.ui.business.requests

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.transport.TransportManager

internal suspend fun loadDetail(id: String, model: RequestsViewModel) {
    try {
        val obj = TransportManager.api.reqV3Get(id)
        // A missing my_perm leaves every permission and role flag below false.
        val myPerm = obj["my_perm"]?.jsonObject
        // A missing array gives an empty list. A field that is present but not an array throws,
        // and the catch below handles it.
        val categories = obj["categories"]?.jsonArray ?: JsonArray(emptyList())
        val categoryList = categories.mapNotNull { el ->
            val o = el.jsonObject
            // Entries without a string id, or with a JSON null id, are dropped by mapNotNull
            // rather than failing the whole load.
            o["id"]?.jsonPrimitive?.contentOrNull?.let { cid ->
                // Categories attached to a request carry no parent and are always shown in the "all" scope
                RequestCategory(
                    cid,
                    null,
                    o["name"]?.jsonPrimitive?.contentOrNull ?: "",
                    o["color"]?.jsonPrimitive?.contentOrNull ?: "#888888",
                    o["is_fallback"]?.jsonPrimitive?.contentOrNull == "true",
                    false,
                    "all",
                    true,
                )
            }
        }
        val executorsJson = obj["executors"]?.jsonArray ?: JsonArray(emptyList())
        val executors = executorsJson.mapNotNull { el ->
            val o = el.jsonObject
            // Executors without user_id are skipped. Role defaults to "executor", and the accept
            // and decline timestamps stay null when absent.
            val uid = o["user_id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            RequestExecutor(
                userId = uid,
                role = o["role"]?.jsonPrimitive?.contentOrNull ?: "executor",
                acceptedAt = o["accepted_at"]?.jsonPrimitive?.contentOrNull,
                declinedAt = o["declined_at"]?.jsonPrimitive?.contentOrNull,
            )
        }
        // id and orgId fall back to the requested id and the model's orgId. Example: "can_close":
        // true gives content "true" and so true, while "yes" or an absent key gives false.
        // submissionAttempt is 1 when the field is missing or not an integer.
        model._detail.value = RequestDetail(
            id = obj["id"]?.jsonPrimitive?.contentOrNull ?: id,
            orgId = obj["org_id"]?.jsonPrimitive?.contentOrNull ?: model.orgId,
            senderId = obj["sender_id"]?.jsonPrimitive?.contentOrNull ?: "",
            senderName = obj["sender_name"]?.jsonPrimitive?.contentOrNull,
            subject = obj["subject"]?.jsonPrimitive?.contentOrNull ?: "",
            message = obj["message"]?.jsonPrimitive?.contentOrNull ?: "",
            status = obj["status"]?.jsonPrimitive?.contentOrNull ?: "",
            priority = obj["priority"]?.jsonPrimitive?.contentOrNull ?: "normal",
            etaAt = obj["eta_at"]?.jsonPrimitive?.contentOrNull,
            executors = executors,
            categories = categoryList,
            canHide = myPerm?.get("can_hide_participants")?.jsonPrimitive?.contentOrNull == "true",
            canAssign = myPerm?.get("can_assign")?.jsonPrimitive?.contentOrNull == "true",
            canClose = myPerm?.get("can_close")?.jsonPrimitive?.contentOrNull == "true",
            canReject = myPerm?.get("can_reject")?.jsonPrimitive?.contentOrNull == "true",
            canDelegate = myPerm?.get("can_delegate")?.jsonPrimitive?.contentOrNull == "true",
            isSender = myPerm?.get("is_sender")?.jsonPrimitive?.contentOrNull == "true",
            isExecutor = myPerm?.get("is_executor")?.jsonPrimitive?.contentOrNull == "true",
            submissionAttempt = obj["submission_attempt"]?.jsonPrimitive?.intOrNull ?: 1,
            currentOwnerUserId = obj["current_owner_user_id"]?.jsonPrimitive?.contentOrNull,
            currentOwnerDeptId = obj["current_owner_dept_id"]?.jsonPrimitive?.contentOrNull,
        )
        // Runs only after _detail is set, so a failed fetch or parse never requests messages.
        model.loadMessages(id)
    } catch (e: Exception) {
        // An exception without a message still shows the fallback text.
        model._error.value = e.message ?: "Ошибка"
    }
}
