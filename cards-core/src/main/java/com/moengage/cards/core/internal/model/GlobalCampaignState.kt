/*
 * Deserializable campaign state whose properties read snake_case keys; firstReceived reads
 * first_delivered, and absent keys default to empty counts, false and -1.
 */
package com.moengage.cards.core.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal class GlobalCampaignState(
    @SerialName("show_count") val showCounts: Map<String, Long> = emptyMap(),
    @SerialName("is_clicked") val isClicked: Boolean = false,
    @SerialName("first_seen") val firstSeen: Long = -1L,
    @SerialName("first_delivered") val firstReceived: Long = -1L
)
