/*
 * Shared constants for the cards module: a log tag prefix, view item type ids for two card
 * layouts, and tags for background tasks.
 */
package com.moengage.cards

const val MODULE_TAG = "Cards_2.1.00_"

const val ITEM_TYPE_BASIC_CARD = 1001
const val ITEM_TYPE_ILLUSTRATION_CARD = 1002

const val SYNC_CARDS_TASK = "SYNC_CARDS_TASK"
const val SYNC_DELETED_CARDS_TASK = "SYNC_DELETED_CARDS_TASK"
const val SYNC_STATS_TASK = "SYNC_STATS_TASK"
const val UPDATE_CAMPAIGN_STATE_TASK = "UPDATE_CAMPAIGN_STATE_TASK"
const val LOGOUT_TASK = "CARD_LOGOUT_TASK"
