package ru.calneria.app.ui.calls

/**
 * Режим пропускной способности звонка.
 */
enum class BandwidthState {
    /**
     * Declaration order fixes ordinal values and compareTo ordering.
     */
    Normal,
    Soft,
    Hard,
    VoiceOnly,
}
