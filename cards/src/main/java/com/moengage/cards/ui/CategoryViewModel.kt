/*
 * Loads and refreshes the cards of a category on one background thread and reports the results to
 * a single registered CategoryCallback. Tasks run in submission order, and the callback is read
 * when each task finishes, so results completing after unregisterCallback are dropped.
 */
package com.moengage.cards.ui

import com.moengage.cards.internal.listener.CategoryCallback
import com.moengage.cards.internal.model.SyncType
import com.moengage.cards.internal.repository.CardParser
import com.moengage.cards.internal.repository.CardRepository
import com.moengage.core.internal.logger.Logger
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class CategoryViewModel(private val cardRepository: CardRepository) {

    private val tag: String = "Cards_2.1.00_CategoryViewModel"
    /**
     * A single worker thread runs loads and syncs one at a time in the order they were submitted.
     */
    private val executors: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Volatile because the main thread registers and clears it while the worker thread reads it.
     */
    @Volatile
    private var categoryCallback: CategoryCallback? = null

    fun cardsForCategory(category: String) {
        Logger.v("$tag cardsForCategory() : Will fetch card for category. $category")
        executors.submit {
            val cardMeta = cardRepository.cardsByCategory(category)
            // Empty metadata skips the parser and reports an empty list, which the fragment shows
            // as its empty state.
            if (cardMeta.isEmpty()) {
                Logger.v("$tag cardsForCategory() : No cards found for category.")
                categoryCallback?.onCardsAvailable(emptyList())
                return@submit
            }
            categoryCallback?.onCardsAvailable(CardParser().cardTemplateFromMeta(cardMeta))
        }
    }

    fun refreshCardsIfRequired() {
        Logger.v("$tag refreshCardsIfRequired() : Will refresh cards if required.")
        executors.submit {
            // The boolean returned by the sync is passed on as newCardsAvailable; the caller
            // returns at once while the sync runs on the worker.
            categoryCallback?.onRefreshComplete(
                cardRepository.syncCards(SyncType.PULL_TO_REFRESH)
            )
        }
    }

    fun registerCallback(categoryCallback: CategoryCallback) {
        this.categoryCallback = categoryCallback
    }

    fun unregisterCallback() {
        categoryCallback = null
    }
}
