package ru.calneria.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Подписка на блог.
 */
@Serializable
data class BlogSubscriptionModel(
    @SerialName("blog_id") val blogId: String,
    @SerialName("blog_name") val blogName: String? = null,
    @SerialName("blog_avatar_url") val blogAvatarUrl: String? = null,
    @SerialName("notifications_enabled") val notificationsEnabled: Boolean = true,
    @SerialName("subscribed_at") val subscribedAt: String? = null,
)
