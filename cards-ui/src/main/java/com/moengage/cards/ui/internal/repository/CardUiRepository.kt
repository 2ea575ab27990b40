package com.moengage.cards.ui.internal.repository

import androidx.lifecycle.LiveData
import com.moengage.cards.core.model.CardData
import com.moengage.cards.ui.internal.repository.local.LocalRepository
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.CoreUtils

/**
 * Card data for the screens of one SDK instance.
 */
internal class CardUiRepository(
    private val localRepository: LocalRepository,
    private val sdkInstance: SdkInstance
) {

    /**
     * Never null: with no data the instance's account gets an empty card list.
     */
    fun getCardsForCategory(category: String): CardData =
        localRepository.getCardsForCategory(category)
            ?: CardData(CoreUtils.accountMetaForInstance(sdkInstance), emptyList())

    fun refreshCards(): LiveData<Boolean> = localRepository.refreshCards()
}
