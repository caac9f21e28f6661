/*
 * Holds one paid blog subscription decoded by kotlinx.serialization from snake_case JSON keys,
 * with defaults covering keys the payload leaves out.
 */
package ru.calneria.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and blogId are required; a missing status decodes as "active" and a missing price as 0
 * kopecks, while timestamps stay raw strings or null.
 */
@Serializable
data class BlogPaidSubscriptionModel(
    val id: String,
    @SerialName("blog_id") val blogId: String,
    @SerialName("price_kopecks_at_subscribe") val priceKopecksAtSubscribe: Long = 0,
    @SerialName("subscription_start_at") val subscriptionStartAt: String? = null,
    @SerialName("subscription_end_at") val subscriptionEndAt: String? = null,
    val status: String = "active",
    @SerialName("last_charge_at") val lastChargeAt: String? = null,
    @SerialName("next_charge_at") val nextChargeAt: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
)
