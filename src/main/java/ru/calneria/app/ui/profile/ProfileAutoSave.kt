package ru.calneria.app.ui.profile

import kotlinx.coroutines.delay

/**
 * Автосохранение с небольшой паузой: профиль сохраняется через 600 мс.
 */
internal class ProfileAutoSave(
    private val viewModel: ProfileViewModel
) {
    /**
     * Cancelling the caller during the 600 ms delay skips saveProfile entirely.
     */
    suspend fun run() {
        delay(600)
        viewModel.saveProfile()
    }
}
