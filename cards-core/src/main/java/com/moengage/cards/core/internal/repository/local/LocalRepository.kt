package com.moengage.cards.core.internal.repository.local

import com.moengage.cards.core.internal.model.CardEntity
import com.moengage.cards.core.internal.model.SyncInterval
import com.moengage.cards.core.model.CampaignState
import com.moengage.core.internal.model.SdkStatus
import com.moengage.core.internal.model.network.BaseRequest

import org.json.JSONArray

/**
 * This repository class handles all the local transactions of Card Module SDK.
 */
internal interface LocalRepository {

    /**
     * Fetches all the cards from local storage.
     * @return Map of cards present in storage.
     */
    fun getAllCards(): Map<String, CardEntity>

    /**
     * Stores the list of new cards and update the existing cards.
     * @param newCardList list of cards to add
     * @param updateCardList list of cards to update
     */
    fun addOrUpdateCards(newCardList: List<CardEntity>, updateCardList: List<CardEntity>)

    /**
     * Stores the card into the storage.
     * @param cardEntity card to be stored
     * @return row id of the Card
     */
    fun insertCard(cardEntity: CardEntity): Long

    /**
     * Fetches the card from the storage.
     * @param cardId Unique id of the card
     * @return The [CardEntity] corresponding to the unique id. Null if no card found.
     */
    fun getCardById(cardId: String): CardEntity?

    /**
     * Deletes the stored card.
     * @return true when the card's row was removed
     */
    fun deleteCard(cardEntity: CardEntity): Boolean

    /**
     * Get the user set unique id
     */
    fun getUserUniqueId(): String?

    /**
     * Clears the data from the storage
     */
    fun clearData()

    /**
     * Save the deleted campaignIds
     * @param cardIds ids of the deleted cards
     */
    fun saveDeletedCardId(cardIds: Set<String>)

    /**
     * Returns the set of deleted cards
     */
    fun getDeletedCardIds(): Set<String>

    /**
     * Clears the deleted ids from the storage
     */
    fun clearDeletedIds()

    /**
     * Returns all the active, shown cards
     */
    fun getVisibleCards(): List<CardEntity>

    /**
     * Update the campaign state of a card
     *
     * @return the number of rows updated
     */
    fun updateCardState(
        cardId: String,
        campaignState: CampaignState,
        isPinned: Boolean,
        deletionTime: Long
    ): Int

    /**
     * Deletes cards whose expiry is before the given time and returns the number of rows removed.
     */
    fun removeExpiredCards(time: Long): Int

    /**
     * Get the category for each tab
     * @return list of categories
     */
    fun getCategories(): List<String>

    /**
     * Returns the list of card id
     */
    fun getCardIds(): List<String>

    /**
     * Returns the cards stored under the given tab category.
     */
    fun getCardsForCategory(category: String): List<CardEntity>

    /**
     * Returns only the pinned cards stored under the given tab category.
     */
    fun getPinnedCardsForCategory(category: String): List<CardEntity>

    /**
     * Returns every card currently in the active state, whether or not it has been shown.
     */
    fun getAllActiveCards(): List<CardEntity>

    /**
     * True only when both local storage and network calls are permitted for this instance.
     */
    fun isStorageAndAPICallEnabled(): Boolean

    /**
     * @return the moengage base request for sending the requests
     * @see BaseRequest
     */
    fun getBaseRequest(): BaseRequest

    /**
     *  Returns sync interval
     */
    fun getSyncInterval(): SyncInterval

    /**
     * Store the sync interval
     */
    fun storeSyncInterval(syncInterval: SyncInterval)

    /**
     * Stores the category for tabs
     * @param categories json array list of category
     */
    fun storeCategories(categories: JSONArray)

    /**
     * Stores the last successful sync time
     * @param time time in millis
     */
    fun storeLastCardSyncTime(time: Long)

    /**
     * Returns the last sync time
     * @return time in millis
     */
    fun getLastCardSyncTime(): Long

    /**
     * Updates the card with viewed status
     */
    fun updateNewCardState(cardId: String, state: Boolean): Int

    /**
     * Returns the list of new cards
     */
    fun getNewCards(): List<CardEntity>

    /**
     * Store the last stats sync time
     */
    fun storeLastStatsSyncTime(time: Long)

    /**
     * Returns the last stats sync time
     */
    fun getLastStatsSyncTime(): Long

    /**
     * Return the visibility of All tab [true] when visible
     */
    fun isShowAllTabEnabled(): Boolean

    /**
     * Stores the show all tab state
     */
    fun storeShowAllTabState(state: Boolean)

    /**
     * Returns visible cards present in All category
     */
    fun getCards(): List<CardEntity>

    /**
     * Returns pinned card present in All category
     */
    fun getPinnedCards(): List<CardEntity>

    /**
     * Saves the seen cards
     */
    fun storeShownCards(cardIds: Set<String>)

    /**
     * Returns the seen cards
     */
    fun getShownCards(): Set<String>

    /**
     * clears all the shown cards data
     */
    fun clearShownCards()

    /**
     * @return campaignIds which are suitable for deletion
     *
     */
    fun getCampaignsEligibleForDeletion(currentTime: Long): Set<String>

    /**
     * Returns the stored SDK status, which decides whether card operations may run.
     */
    fun getSdkStatus(): SdkStatus

    /**
     * True when the SDK is currently enabled for this instance.
     */
    fun isSdkEnabled(): Boolean
}
