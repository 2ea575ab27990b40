/*
 * Holds an account's metadata, handed up to BaseData, together with a hasUpdates flag.
 */
package com.moengage.cards.core.model

import com.moengage.core.model.AccountMeta
import com.moengage.core.model.BaseData

class RefreshData(
    accountMeta: AccountMeta,
    val hasUpdates: Boolean
) : BaseData(accountMeta) {

    /**
     * accountMeta here is the inherited BaseData property.
     */
    override fun toString(): String {
        return "RefreshData(accountMeta=$accountMeta, hasUpdates=$hasUpdates)"
    }
}
