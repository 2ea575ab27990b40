package com.moengage.cards.ui.listener

import com.moengage.cards.ui.model.ClickData

/**
 * Called on the main thread when a card's navigation action is about to run.
 */
fun interface OnCardClickListener {
    /**
     * @return true when the app handled the click, so the SDK does not navigate
     */
    fun onCardClick(data: ClickData): Boolean
}
