package com.moengage.cards.core.internal.model

/**
 * showCounts maps a string key to a count; values are Long.
 */
internal class GlobalCampaignState(
    val showCounts: Map<String, Long>,
    val isClicked: Boolean,
    val firstShown: Long,
    val firstReceived: Long
)
