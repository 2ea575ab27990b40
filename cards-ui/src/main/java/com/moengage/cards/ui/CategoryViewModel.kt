/*
 * Supplies card data to a category screen. cardsForCategory fetches from the repository on a
 * background thread and posts the result to a LiveData that observers reach through
 * getInboxMessages. refreshCards passes the repository's refresh LiveData straight through.
 */
package com.moengage.cards.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.moengage.cards.core.model.CardData
import com.moengage.cards.ui.MoECardsUiConstants.MODULE_TAG
import com.moengage.cards.ui.internal.repository.CardUiRepository
import com.moengage.core.internal.logger.Logger
import java.util.concurrent.Executors

/**
 * ViewModel for the cards.
 *
 */
internal class CategoryViewModel(private val repository: CardUiRepository) :
    ViewModel() {
    private val tag = MODULE_TAG + "CategoryViewModel"
    /**
     * A single thread runs fetches one at a time in submission order, so the most recently
     * requested category is posted last.
     */
    private val executors = Executors.newSingleThreadExecutor()

    private val inboxMessages = MutableLiveData<CardData>()

    internal fun refreshCards(): LiveData<Boolean> {
        return repository.refreshCards()
    }

    internal fun cardsForCategory(category: String) {
        Logger.print { "$tag cardsForCategory(): " }
        executors.submit {
            val cardData: CardData = repository.getCardsForCategory(category)
            inboxMessages.postValue(cardData)
        }
    }

    internal fun getInboxMessages(): LiveData<CardData> {
        return inboxMessages
    }

    override fun onCleared() {
        executors.shutdown()
    }
}
