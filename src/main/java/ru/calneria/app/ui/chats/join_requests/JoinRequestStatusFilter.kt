/*
 * Join-request tabs. serverKey is passed as the status to the list endpoint, and declaration order
 * sets reload's fetch order.
 */
package ru.calneria.app.ui.chats.join_requests

/** Фильтр заявок по статусу. */
enum class JoinRequestStatusFilter(val serverKey: String, val label: String) {
    Pending("pending", "Ожидающие"),
    Approved("approved", "Одобренные"),
    Rejected("rejected", "Отклонённые"),
    AutoRejected("auto_rejected", "Авто-отклонённые"),
}
