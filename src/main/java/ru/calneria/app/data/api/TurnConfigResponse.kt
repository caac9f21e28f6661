package ru.calneria.app.data.api

import kotlinx.serialization.Serializable

// ── Call-Config ──────────────────────────────────────────────────────────────


@Serializable
data class TurnConfigResponse(
    val ok:   Boolean,
    val turn: TurnServer? = null,
    val stun: StunServer? = null,
)
