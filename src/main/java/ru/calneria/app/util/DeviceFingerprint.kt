package ru.calneria.app.util

import android.content.Context

/** Регистрация устройства на сервере после входа; ошибки не выходят наружу. */
object DeviceFingerprint {

    /**
     * Метод сервера для регистрации отпечатка устройства в коде не назван, поэтому запрос
     * не отправляется.
     */
    suspend fun registerSilently(context: Context) {
    }
}
