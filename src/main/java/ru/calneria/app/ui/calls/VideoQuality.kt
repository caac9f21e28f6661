/*
 * Three fixed video presets, each pairing resolution, frame rate and bitrate with a numeric level.
 */
package ru.calneria.app.ui.calls

/** Уровни видео-качества. */
enum class VideoQuality(val width: Int, val height: Int, val fps: Int, val bitrate: Int, val level: Int) {
    LOW(360, 240, 15, 200_000, 0),
    MEDIUM(640, 480, 15, 500_000, 1),
    HIGH(1280, 720, 30, 1_500_000, 2);

    companion object {
        /**
         * Unmatched levels, such as 5, yield MEDIUM.
         */
        fun fromLevel(level: Int): VideoQuality =
            values().find { it.level == level } ?: MEDIUM
    }
}
