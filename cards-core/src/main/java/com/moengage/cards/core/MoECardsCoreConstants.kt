/*
 * Holds shared constant strings for the cards module. MODULE_TAG prefixes log tags and messages,
 * and the task and job names label jobs such as those CardController hands to the task handler.
 */
package com.moengage.cards.core

object MoECardsCoreConstants {
    internal const val MODULE_TAG = "CardsCore_2.4.0_"

    internal const val SYNC_CARDS_TASK = "CARDS_SYNC_TASK"

    internal const val SYNC_DELETED_CARDS_TASK = "CARDS_SYNC_DELETED_CARDS_TASK"

    internal const val SYNC_STATS_TASK = "CARDS_SYNC_STATS_TASK"

    internal const val UPDATE_CAMPAIGN_STATE_TASK = "CARDS_UPDATE_CAMPAIGN_STATE_TASK"

    internal const val CARD_DELIVERY_TASK = "CARD_DELIVERY_TASK"

    internal const val CARDS_SHOWN_TASK = "CARDS_SHOWN_TASK"

    internal const val CATEGORY = "moe_card_category"

    internal const val WIDGET_ID = "moe_widget_id"

    internal const val CARDS_CATEGORY_ALL = "All"

    internal const val FETCH_CARDS_JOB = "CARDS_FETCH_JOB"
}
