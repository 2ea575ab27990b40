package com.moengage.cards.listener

import androidx.annotation.MainThread
import com.moengage.cards.model.Card
import com.moengage.cards.model.action.NavigationAction
import com.moengage.core.internal.logger.Logger

/**
 * Callbacks for card events. Default implementations only log.
 */
open class CardListener {
    /**
     * Every callback below only logs unless overridden.
     */
    private val tag = "Cards_2.1.00_CardListener"

    /**
     * Receive count of new cards.
     *
     * @param newCount Count of new cards.
     */
    @MainThread
    open fun onNewCardCountAvailable(newCount: Long) {
        Logger.v("$tag onNewCardCountAvailable() : new card count: $newCount")
    }

    /**
     * Receive count of unread cards.
     *
     * @param unClickedCount Count of unread cards.
     */
    @MainThread
    open fun onUnClickedCountAvailable(unClickedCount: Long) {
        Logger.v("$tag onUnReadCardCountAvailable() : unread count: $unClickedCount")
    }

    /**
     * Returns if the click to an element was handled. By default if this method is not overridden,
     * the host app will have control over what needs to be done.
     * If there are any custom actions that needs to be taken, this should be overridden and <code>true</code>
     * needs to be returned.
     *
     * @param card Card that was clicked.
     * @param navigationAction can be a url, screens etc.. which is used to trigger click.
     *
     * @return If click was handled
     */
    @MainThread
    open fun onCardClick(card: Card, navigationAction: NavigationAction): Boolean {
        Logger.v("$tag onCardClick() : Card clicked: Template - $card Navigation Action - " + navigationAction)
        return false
    }

    /**
     * Called when the sync from the server has been completed.
     */
    @MainThread
    open fun onSyncComplete() {
        Logger.v("$tag onSyncComplete() : Card Sync Complete.")
    }

    /**
     * The category argument is not included in the default log output.
     */
    open fun onCardAvailable(cardList: List<Card>, category: String) {
        Logger.v("$tag onAllCardsAvailable() : All cards available: $cardList")
    }

    /**
     * Default implementation only logs; overriding is the only way to react to a card deletion.
     */
    open fun onCardDelete(card: Card) {
        Logger.v("$tag onCardDelete() : Card deleted: $card")
    }
}
