package com.moengage.cards.ui.internal.repository.local

import androidx.lifecycle.LiveData
import com.moengage.cards.core.model.CardData

internal interface LocalRepository {

    fun getCardsForCategory(category: String): CardData?

    /**
     * Starts a refresh; the result, whether it brought updates, arrives later.
     */
    fun refreshCards(): LiveData<Boolean>
}
