/*
 * Carries a Long count for an account. The AccountMeta is passed up to BaseData, and toString
 * prints both.
 */
package com.moengage.cards.core.model

import com.moengage.core.model.AccountMeta
import com.moengage.core.model.BaseData

class NewCardCountData(
    accountMeta: AccountMeta,
    val count: Long
) : BaseData(accountMeta) {
    override fun toString(): String {
        return "NewCardCountData(accountMeta=$accountMeta, count=$count)"
    }
}
