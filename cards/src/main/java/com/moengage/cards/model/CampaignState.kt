/*
 * Per-campaign counters and flags; every field except firstReceived can change.
 */
package com.moengage.cards.model

data class CampaignState(
        var localShowCount: Long,
        var isClicked: Boolean,
        val firstReceived: Long,
        var firstSeen: Long,
        var totalShowCount: Long)
