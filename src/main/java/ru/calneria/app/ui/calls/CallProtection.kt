package ru.calneria.app.ui.calls

import android.content.Context

/** Защита звонков: звонок, принятый из фона, сначала подтверждается на [CallProtectActivity]. */
object CallProtection {
    fun isEnabled(context: Context): Boolean =
        context.getSharedPreferences("calneria_call_settings", Context.MODE_PRIVATE)
            .getBoolean("call_protection", false)
}
