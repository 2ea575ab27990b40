/*
 * Defines the preference key names for card settings, with defaults of 0 for both sync times and
 * false for the show-all-tab flag. ResponseParser also uses DEFAULT_SHOW_ALL_TAB_STATE when a sync
 * response omits show_all_tab.
 */
package com.moengage.cards.internal.repository.local

private const val PREF_KEY_LAST_SYNC_TIME = "card_last_sync_time"
private const val PREF_KEY_CATEGORIES = "card_categories"
private const val PREF_KEY_SYNC_INTERVAL = "card_sync_interval"
private const val PREF_KEY_DELETED_CARDS = "card_deleted_ids"
private const val PREF_KEY_STATS_LAST_SYNC_TIME = "card_stats_last_sync_time"
private const val PREF_KEY_SHOW_ALL_TAB = "card_show_all_tab"
private const val PREF_KEY_SHOWN_CARDS = "card_shown_ids"

internal const val DEFAULT_LAST_SYNC_TIME = 0L
internal const val DEFAULT_LAST_STATS_SYNC_TIME = 0L
internal const val DEFAULT_SHOW_ALL_TAB_STATE = false
