package com.moengage.cards.ui.internal.listener

/**
 * Told when an inbox-open sync brought new or changed cards.
 */
internal fun interface NewUpdateListener {
    fun updateAvailable()
}
