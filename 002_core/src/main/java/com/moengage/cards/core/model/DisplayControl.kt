/*
 * All values are read-only and set at construction: three expiry values, a maximum count, a pinned
 * flag and a Showtime. toString prints each of them.
 */
package com.moengage.cards.core.model

/**
 * Display rules of a card: expiry, maximum show count, pinning and show time.
 */
class DisplayControl(
    val expireAt: Long,
    val expireAfterSeen: Long,
    val expireAfterDelivered: Long,
    val maxCount: Long,
    val isPinned: Boolean,
    val showtime: Showtime
) {
    override fun toString(): String {
        return "DisplayControl(expireAt=$expireAt, expireAfterSeen=$expireAfterSeen, expireAfterDelivered=$expireAfterDelivered, maxCount=$maxCount, isPinned=$isPinned, showtime=$showtime)"
    }
}
