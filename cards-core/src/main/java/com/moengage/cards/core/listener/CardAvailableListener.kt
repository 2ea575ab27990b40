/*
 * Main-thread callback that receives card data, which may be null.
 */
package com.moengage.cards.core.listener

import androidx.annotation.MainThread
import com.moengage.cards.core.model.CardData

interface CardAvailableListener {
    @MainThread
    fun onCardAvailable(cardData: CardData?)
}
