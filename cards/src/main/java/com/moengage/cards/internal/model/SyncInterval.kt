/*
 * Groups four Long interval values, one each for app open, inbox, pull to refresh and user
 * activity.
 */
package com.moengage.cards.internal.model

internal data class SyncInterval(
    val appOpen: Long,
    val appInbox: Long,
    val pullToRefresh: Long,
    val userActivity: Long
)
