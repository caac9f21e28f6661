package ru.calneria.app.ui.calls

/** Уровни битрейта кодека. */
enum class Tier(val bps: Int) {
    SPARSE(16_000),
    MIDDLE(24_000),
    HIGH(32_000);

    /** Меньший по bps из двух тиров. */
    fun min(other: Tier): Tier = if (this.bps <= other.bps) this else other

    companion object {
        /** Ближайший по bps тир; неположительный bps → HIGH. */
        fun fromBps(bps: Int): Tier {
            // Zero or negative bps is treated as no limit, not as nearest to SPARSE.
            if (bps <= 0) return HIGH
            // Ties go to the earlier constant: 20_000 is 4_000 from both SPARSE and MIDDLE, so it
            // gives SPARSE.
            return values().minByOrNull { kotlin.math.abs(it.bps - bps) } ?: HIGH
        }
    }
}
