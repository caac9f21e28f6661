package ru.calneria.app.data.api

import kotlinx.serialization.Serializable

/**
 * Вариант ответа; correct задаётся только в викторине.
 */
@Serializable
data class PollAnswerInput(
    val text: String,
    val correct: Boolean? = null,
)
