package ru.calneria.app.ui.calls

/**
 * Видео-уровни адаптивного ladder. Меньше bps — легче нагрузка.
 * OFF — видео не отправляется, остаётся только аудио.
 */
enum class VideoTier(val bps: Int) {
    OFF(0),
    SPARSE(250_000),
    MIDDLE(500_000),
    HIGH(1_000_000);

    /**
     * Compares ordinals, so constants must stay declared in ascending bps order.
     */
    fun min(other: VideoTier): VideoTier = if (this.ordinal <= other.ordinal) this else other

    companion object {
        fun fromVideoBps(bps: Int): VideoTier = when (bps) {
            0 -> OFF
            250_000 -> SPARSE
            500_000 -> MIDDLE
            1_000_000 -> HIGH
            else -> values().minByOrNull { kotlin.math.abs(it.bps - bps) } ?: HIGH
        }
    }
}
