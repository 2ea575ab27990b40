/*
 * Wraps a list of cards together with the AccountMeta, which is passed up to BaseData; toString
 * prints both.
 */
package com.moengage.cards.core.model

import com.moengage.campaigns.core.model.AccessibilityData
import com.moengage.cards.core.model.enums.CardStaticImageType
import com.moengage.core.model.AccountMeta
import com.moengage.core.model.BaseData

class CardData(
    accountMeta: AccountMeta,
    val cards: List<Card>,
    val staticImagesAccessibilityData: Map<CardStaticImageType, AccessibilityData> = emptyMap()
) : BaseData(accountMeta) {
    override fun toString(): String {
        return "CardData(accountMeta=$accountMeta, cards=$cards)"
    }
}
