/*
 * Immutable snapshot of a campaign's show counts per string key, click flag and first-shown and
 * first-received values.
 */
package com.moengage.cards.internal.model

internal data class GlobalCampaignState(
    val showCounts: Map<String, Long>,
    val isClicked: Boolean,
    val firstShown: Long,
    val firstReceived: Long
)
