/*
 * Bundles immutable expiry values, a maximum count, a pinned flag and a showtime.
 */
package com.moengage.cards.model

data class DisplayControl(
    val expireAt: Long,
    val expireAfterSeen: Long,
    val expireAfterDelivered: Long,
    val maxCount: Long,
    val isPinned: Boolean,
    val showtime: Showtime,
)
