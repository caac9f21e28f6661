package ru.calneria.app.ui.blogs.paid

import kotlinx.serialization.json.JsonObject
import ru.calneria.app.transport.ApiException
import ru.calneria.app.transport.TransportManager
import ru.calneria.app.util.DebugLog

const val ENTITY_BLOG = "blog"
const val OP_BLOG_PAID_SUBSCRIBE = "paid_subscribe"

/** Итог операции над сущностью: выполнена, адресат не в сети, или отказ сервера с кодом. */
sealed class WSResult {
    object Success : WSResult()
    object NoTargetOffline : WSResult()
    data class Error(val status: String?) : WSResult()
}

/**
 * Выполняет операцию [operation] над сущностью [entity] с id [entityId]. Оплачена ли подписка,
 * решает сервер; его отказ приходит как [WSResult.Error] с кодом ошибки.
 */
suspend fun <T> wsPerEntity(entity: String, entityId: String, operation: String, data: JsonObject): WSResult {
    try {
        when {
            entity == ENTITY_BLOG && operation == OP_BLOG_PAID_SUBSCRIBE ->
                TransportManager.api.blogPaidSubscribe(entityId, null)
            else -> return WSResult.Error("UNSUPPORTED_OPERATION")
        }
    } catch (e: ApiException) {
        return WSResult.Error(e.message)
    }
    return WSResult.Success
}

/** Предупреждения экрана подписок уходят в DebugLog. */
internal object log {
    fun w(message: () -> String) = DebugLog.add("PAID", message())
}
