package ru.calneria.app.transport

import okhttp3.CertificatePinner

/**
 * CertificatePinner для fallback TLS-соединения с сервером.
 *
 * Список pin'ов пуст — pinning отключён, действует обычная проверка сертификата.
 */
object ServerCertPin {
    /**
     * A new pinner is built on every call.
     */
    fun pinner(): CertificatePinner {
        val builder = CertificatePinner.Builder()
        return builder.build()
    }
}
