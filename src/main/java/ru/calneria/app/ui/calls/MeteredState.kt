package ru.calneria.app.ui.calls

/** Состояние «лимитной» сети и принудительного VideoOff. */
enum class MeteredState {
    NotMetered,           // обычная сеть — авто-видео включено штатно
    Metered,              // лимитная сеть, авто-видео выключено
    MeteredOverridden,    // лимитная сеть, но юзер явно включил видео в этом звонке
}
