/*
 * Callback run when a refresh finishes; its data may be null.
 */
package com.moengage.cards.core.listener

import com.moengage.cards.core.model.RefreshData

public fun interface RefreshCompleteListener {
    public fun onRefreshComplete(data: RefreshData?)
}
