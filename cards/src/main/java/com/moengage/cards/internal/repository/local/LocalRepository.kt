/*
 * Declares the local storage contract for cards. It covers the card and stats sync timestamps, the
 * category list, the sync interval, the deleted and shown card id sets, the show-all-tab flag, the
 * feature status and create, read, update and delete access to stored card models. Several members
 * work in pairs: a save or store call is matched by a get call for the same value. Some sets also
 * have their own clear call, such as clearDeletedIds and clearShownCards, while clearData is a
 * separate call.
 */
package com.moengage.cards.internal.repository.local

import com.moengage.cards.internal.model.CardModel
import com.moengage.cards.internal.model.SyncInterval
import com.moengage.cards.model.CampaignState
import com.moengage.core.internal.model.BaseRequest
import com.moengage.core.model.FeatureStatus
import java.util.LinkedList
import org.json.JSONArray

internal interface LocalRepository {

    fun getBaseRequest(): BaseRequest

    fun saveLastCardSyncTime(time: Long)

    fun getLastCardSyncTime(): Long

    fun storeCategories(categories: JSONArray)

    fun getCategories(): LinkedList<String>

    fun storeSyncInterval(syncInterval: SyncInterval)

    fun getSyncInterval(): SyncInterval

    fun insertCard(cardModel: CardModel): Long

    fun deleteCard(cardId: String): Int

    fun getCardById(cardId: String): CardModel?

    fun getCardsForCategory(category: String): List<CardModel>

    fun getPinnedCardsForCategory(category: String): List<CardModel>

    fun getCardIds(): List<String>

    fun removeExpiredCards(time: Long): Int

    fun getAllCards(): Map<String, CardModel>

    fun getVisibleCards(): List<CardModel>

    fun updateCardState(
        cardId: String, campaignState: CampaignState, isPinned: Boolean,
        deletionTime: Long
    ): Int

    /**
     * Takes a Set, so a card id passed more than once is stored only once.
     */
    fun saveDeletedCardId(cardIds: Set<String>)

    fun getDeletedCardIds(): Set<String>

    fun storeLastStatsSyncTime(time: Long)

    fun getLastStatsSyncTime(): Long

    fun clearData()

    fun clearDeletedIds()

    fun storeShowAllTabState(state: Boolean)

    fun isShowAllTabEnabled(): Boolean

    fun getNewCards(): List<CardModel>

    fun getCampaignsEligibleForDeletion(currentTime: Long): Set<String>

    fun getCards(): List<CardModel>

    fun getPinnedCards(): List<CardModel>

    fun storeShownCards(cardIds: Set<String>)

    fun getShownCards(): Set<String>

    fun clearShownCards()

    fun getFeatureStatus(): FeatureStatus

    fun updateNewCardState(cardId: String, state: Boolean): Int

    /**
     * New cards and updated cards come in separate lists, so the caller must split them before
     * calling.
     */
    fun addOrUpdateCards(newCardList: List<CardModel>, updateCardList: List<CardModel>)
}
