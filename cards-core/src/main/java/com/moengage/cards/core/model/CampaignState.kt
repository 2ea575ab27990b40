/*
 * Holds show counts, a clicked flag and timestamps for one campaign. Every field but firstReceived
 * is a var, so the object is updated in place. toString lists every field.
 */
package com.moengage.cards.core.model

/**
 * Class holds the campaign state for a campaign.
 * Campaign State includes show counts and whether or not the campaign is clicked in the
 * device.
 */
class CampaignState(
    var localShowCount: Long,
    var isClicked: Boolean,
    val firstReceived: Long,
    var firstSeen: Long,
    var totalShowCount: Long
) {
    override fun toString(): String {
        return "CampaignState(localShowCount=$localShowCount, isClicked=$isClicked, firstReceived=$firstReceived, firstSeen=$firstSeen, totalShowCount=$totalShowCount)"
    }
}
