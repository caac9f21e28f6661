package ru.calneria.app.data.api

// ── Topics ───────────────────────────────────────────────────────────────────


data class TopicCreateResp(
    val topicId: String,
    val topic:   TopicModel,
)
