/*
 * Main-thread callback run after a sync completes; the data may be null.
 */
package com.moengage.cards.core.listener

import androidx.annotation.MainThread
import com.moengage.cards.core.model.SyncCompleteData

fun interface SyncCompleteListener {
    @MainThread
    fun onSyncComplete(data: SyncCompleteData?)
}
