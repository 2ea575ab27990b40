/*
 * Mutable in-memory card state kept per SDK instance: card id sets, a session sync flag and a sync
 * listener.
 */
package com.moengage.cards.core.internal.repository

import com.moengage.cards.core.listener.SyncCompleteListener

class CardCache {
    var hasSyncedCardInSession: Boolean = false
    val appSessionCards: MutableSet<String> = mutableSetOf()
    val deletedCards: MutableSet<String> = mutableSetOf()
    val inboxSessionCards: MutableSet<String> = mutableSetOf()
    /**
     * User state changes pass this, possibly null, to immediate card syncs.
     */
    var syncCompleteListener: SyncCompleteListener? = null
}
