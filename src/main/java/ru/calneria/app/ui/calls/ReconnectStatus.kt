package ru.calneria.app.ui.calls

/**
 * Состояние reconnect-цикла, видное UI.
 */
enum class ReconnectStatus {
    Connected,     // звонок жив
    Reconnecting,  // попытка переподключения в процессе
    Lost,          // попытки провалились, ждём юзера нажать «Пересоединиться»
}
