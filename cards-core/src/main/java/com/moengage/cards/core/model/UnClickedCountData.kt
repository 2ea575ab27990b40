/*
 * Pairs an account's metadata, passed to BaseData, with a count held as a Long.
 */
package com.moengage.cards.core.model

import com.moengage.core.model.AccountMeta
import com.moengage.core.model.BaseData

class UnClickedCountData(
    accountMeta: AccountMeta,
    val count: Long
) : BaseData(accountMeta) {

    override fun toString(): String {
        return "UnClickedCountData(accountMeta=$accountMeta, count=$count)"
    }
}
