/*
 * Three connection states, with no data attached to any of them.
 */
package ru.calneria.app.transport

enum class ConnectionState {
    CONNECTED,
    RECONNECTING,
    DISCONNECTED,
    ;
}
