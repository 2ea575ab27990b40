/*
 * Carries the clicked card, the action it runs and the account metadata passed up to BaseData,
 * with a toString that prints all three.
 */
package com.moengage.cards.ui.model

import com.moengage.cards.core.model.Card
import com.moengage.cards.core.model.action.Action
import com.moengage.core.model.AccountMeta
import com.moengage.core.model.BaseData

/**
 * The clicked card and the action the click runs.
 */
class ClickData(accountMeta: AccountMeta, val card: Card, val action: Action) : BaseData(accountMeta) {
    override fun toString(): String {
        return "ClickData(accountMeta=$accountMeta, card=$card, action=$action)"
    }
}
