/*
 * Five Long intervals, one per sync trigger, compared by value as a data class.
 */
package com.moengage.cards.core.internal.model

internal data class SyncInterval(
    val appOpen: Long,
    val appInbox: Long,
    val pullToRefresh: Long,
    val userActivity: Long,
    val immediate: Long
)
