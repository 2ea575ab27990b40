/*
 * Groups an account's cards with the category list and a flag for showing the all tab. It is a
 * plain class, so equality is by reference.
 */
package com.moengage.cards.core.model

import com.moengage.core.model.AccountMeta

class CardInfo(
    val accountMeta: AccountMeta,
    val categories: List<String>,
    val shouldShowAllTab: Boolean,
    val cards: List<Card>
) {
    override fun toString(): String {
        return "CardInfo(accountMeta=$accountMeta, categories=$categories, shouldShowAllTab=$shouldShowAllTab, cards=$cards)"
    }
}
