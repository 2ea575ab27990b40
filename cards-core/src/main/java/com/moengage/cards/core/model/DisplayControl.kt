/*
 * All values are read-only and set at construction: three expiry values, a maximum count, a pinned
 * flag and a Showtime. toString prints each of them.
 */
package com.moengage.cards.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Display rules of a card: expiry, maximum show count, pinning and show time.
 */
@Serializable
class DisplayControl(
    @SerialName("expire_at") val expireAt: Long,
    @SerialName("expire_after_seen") val expireAfterSeen: Long,
    @SerialName("expire_after_delivered") val expireAfterDelivered: Long,
    @SerialName("max_count") val maxCount: Long,
    @SerialName("is_pin") val isPinned: Boolean,
    @SerialName("show_time") val showtime: Showtime
) {
    override fun toString(): String {
        return "DisplayControl(expireAt=$expireAt, expireAfterSeen=$expireAfterSeen, expireAfterDelivered=$expireAfterDelivered, maxCount=$maxCount, isPinned=$isPinned, showtime=$showtime)"
    }
}
