/*
 * Reports a finished sync: the account, passed to BaseData, the SyncType that ran and whether it
 * brought updates.
 */
package com.moengage.cards.core.model

import com.moengage.cards.core.model.enums.SyncType
import com.moengage.core.model.AccountMeta
import com.moengage.core.model.BaseData

class SyncCompleteData(
    accountMeta: AccountMeta,
    val syncType: SyncType,
    val hasUpdates: Boolean,
) : BaseData(accountMeta) {

    /**
     * accountMeta is printed alongside the class's own fields.
     */
    override fun toString(): String {
        return "SyncCompleteData(accountMeta=$accountMeta, syncType=$syncType, hasUpdates=$hasUpdates)"
    }
}
