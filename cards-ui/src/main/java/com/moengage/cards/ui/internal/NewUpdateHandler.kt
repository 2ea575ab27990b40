/*
 * Routes sync results to one update listener per app id. The shared sync callback looks up the
 * listener registered for the result's app id, so a listener must be added before the sync
 * completes to be told about it.
 */
package com.moengage.cards.ui.internal

import com.moengage.cards.core.listener.SyncCompleteListener
import com.moengage.cards.core.model.enums.SyncType
import com.moengage.cards.ui.internal.listener.NewUpdateListener
import com.moengage.core.internal.logger.Logger

internal object NewUpdateHandler {
    private const val TAG = "CardsUI_3.3.1_NewUpdateHandler"

    private val listeners = mutableMapOf<String, NewUpdateListener>()

    val syncCompleteListener = SyncCompleteListener {
        it ?: return@SyncCompleteListener
        Logger.print { "$TAG onSyncComplete() : $it" }
        // Only inbox-open syncs that report updates notify anyone; a null result or any other sync
        // type is dropped.
        if (it.hasUpdates && it.syncType == SyncType.INBOX_OPEN) {
            listeners[it.accountMeta.appId]?.updateAvailable()
        }
    }

    fun addListenerForInstance(appId: String, listener: NewUpdateListener) {
        // A second registration for the same app id replaces the first.
        listeners[appId] = listener
    }

    fun removeListenerForInstance(appId: String) {
        listeners.remove(appId)
    }
}
