/*
 * Syncs cards between the server and local storage and reads stored cards back for display, adding
 * decision logic on top of the remote and local repositories it delegates to. A sync runs under a
 * class-level lock. It asks an Evaluator whether the interval for the sync type has passed, then
 * stores the server's settings, deletions and categories and merges the returned cards into
 * storage. Ids of new and expired cards are collected in a per-instance cache.
 * persistAndSyncCardStats and persistAndSyncDeletedCards later move those ids into storage and
 * report them to the server. Reads filter cards by display eligibility at the current time in
 * milliseconds and put one displayable pinned card first.
 */
package com.moengage.cards.core.internal.repository

import com.moengage.cards.core.MoECardsCoreConstants
import com.moengage.cards.core.internal.CardInstanceProvider
import com.moengage.cards.core.internal.model.CardEntity
import com.moengage.cards.core.internal.model.CardMeta
import com.moengage.cards.core.internal.model.CardPayload
import com.moengage.cards.core.internal.model.SyncData
import com.moengage.cards.core.internal.model.SyncInterval
import com.moengage.cards.core.internal.model.network.DeleteRequest
import com.moengage.cards.core.internal.model.network.StatsRequest
import com.moengage.cards.core.internal.model.network.SyncRequest
import com.moengage.cards.core.internal.repository.local.LocalRepository
import com.moengage.cards.core.internal.repository.remote.RemoteRepository
import com.moengage.cards.core.model.enums.SyncType
import com.moengage.core.LogLevel
import com.moengage.core.internal.model.ResultSuccess
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.currentMillis
import com.moengage.core.internal.utils.currentSeconds
import kotlinx.serialization.json.JsonObject
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal class CardRepository(
    private val remoteRepository: RemoteRepository,
    private val localRepository: LocalRepository,
    private val sdkInstance: SdkInstance
) : RemoteRepository by remoteRepository, LocalRepository by localRepository {

    private val tag = "CardsCore_2.4.0_CardRepository"

    /**
     * A getter without a backing field, so the provider is asked for this instance's cache on
     * every access.
     */
    private val cache get() = CardInstanceProvider.getCacheForInstance(sdkInstance)

    /**
     * Returns true when the sync brought new, changed or deleted cards.
     */
    fun syncCards(syncType: SyncType, identifiers: JsonObject?): Boolean = synchronized(CardRepository::class.java) {
        // The lock is on the class object, so syncs from every repository instance run one at a
        // time. A disabled module returns false before any storage or network work.
        if (!isModuleEnabled()) return false
        var isNewCardsAvailable = false
        try {
            sdkInstance.logger.log { "$tag syncCards() : Will try to sync cards. Sync type: $syncType" }
            // Seconds are used for the interval check, the stored last sync time and expiry
            // removal; the read paths below use milliseconds instead.
            val currentTime = currentSeconds()
            val lastCardSyncTime = getLastCardSyncTime()
            sdkInstance.logger.log { "$tag syncCards() : Last Sync Time: $lastCardSyncTime" }
            val syncInterval = getSyncInterval()
            sdkInstance.logger.log { "$tag syncCards() : Sync Interval: $syncInterval" }
            val evaluator = Evaluator(sdkInstance.logger)
            // The interval passed depends on the sync type, so an IMMEDIATE call and an APP_OPEN
            // call can reach different answers for the same last sync time.
            if (!evaluator.isCardSyncRequired(
                    hasCardsSynced = cache.hasSyncedCardInSession,
                    syncInterval = syncIntervalForType(syncType, syncInterval),
                    lastSyncTime = lastCardSyncTime,
                    currentTime = currentTime
                )
            ) {
                sdkInstance.logger.log { "$tag syncCards() : Sync not required. returning." }
                return false
            }
            sdkInstance.logger.log { "$tag syncCards() : Syncing cards." }
            val baseRequest = getBaseRequest()
            val requestId = UUID.randomUUID().toString()
            // Sends the previous sync time, the ids of every stored card and the optional
            // identifiers.
            val syncRequest = SyncRequest(baseRequest, requestId, lastCardSyncTime, getCardIds(), identifiers)
            val syncResponse = syncCards(syncRequest)
            // A failed result, or a success whose data is not SyncData, ends the sync with nothing
            // stored, so the next call is still measured against the old sync time.
            val syncData = (syncResponse as? ResultSuccess<*>)?.data as? SyncData ?: return false
            // The time is stored before any card changes, so an exception in a later step returns
            // false but leaves this sync recorded.
            storeLastCardSyncTime(currentTime)
            // The stored interval is replaced only when the server sends one.
            syncData.syncInterval?.let { storeSyncInterval(it) }
            storeShowAllTabState(syncData.shouldShowAllTab)
            if (syncData.deletedCampaigns.isNotEmpty()) {
                // Any deleted id counts as a change even if no such card is stored; unknown ids
                // are skipped by the lookup.
                isNewCardsAvailable = true
                syncData.deletedCampaigns.forEach { cardId -> getCardById(cardId)?.let { deleteCard(it) } }
            }
            storeCategories(syncData.categoriesList)
            // Expiry runs before the stored cards are read, so a card removed here and sent again
            // by the server is saved as new.
            deleteExpiredCampaigns(currentTime)

            val cardMap = getAllCards().toMutableMap()
            // With no cards returned, the result reflects deletions only. Example: two deleted ids
            // and an empty card list give true, while expired removals alone give false.
            if (syncData.cardList.isEmpty()) {
                return isNewCardsAvailable
            }
            saveCards(cardMap, syncData.cardList)
            // Any non-empty card list returns true, even if every card only matched an existing
            // one.
            return true
        } catch (e: Exception) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag syncCards() : " }
        }
        return false
    }

    private fun deleteExpiredCampaigns(currentTime: Long) {
        // The ids are read before removeExpiredCards deletes them, so they can be kept in the
        // cache for persistAndSyncDeletedCards to report.
        val expiredCampaigns = getCampaignsEligibleForDeletion(currentTime)
        if (expiredCampaigns.isNotEmpty()) {
            cache.deletedCards.addAll(expiredCampaigns)
        }
        removeExpiredCards(currentTime)
    }

    /**
     * Merges server payloads into storage, keyed by card id: payloads with a stored id are updated
     * from the stored entity, the rest are converted as new cards.
     */
    private fun saveCards(
        cardMap: MutableMap<String, CardEntity>,
        currentCards: List<CardPayload>
    ) {
        val parser = CardParser(sdkInstance.logger)
        // With nothing stored, every payload is converted in one call and all resulting ids are
        // marked as session cards.
        if (cardMap.isEmpty()) {
            val newCards = parser.cardDataToCardModel(currentCards)
            cache.appSessionCards.addAll(newCards.map { it.cardId })
            addOrUpdateCards(newCards, emptyList())
        } else {
            val newCards = mutableListOf<CardEntity>()
            val modifiedCards = mutableListOf<CardEntity>()
            currentCards.forEach { data ->
                val model = cardMap[data.cardId]
                if (model != null) {
                    val cardModel =
                        parser.updateExistingCard(cardPayload = data, cardEntity = model)
                    // Removing the matched entry leaves in cardMap only stored cards the server
                    // did not return; those are left untouched.
                    cardMap.remove(data.cardId)
                    modifiedCards.add(cardModel)
                } else {
                    val cardModel: CardEntity? =
                        parser.cardDataToCardModel(data)
                    // A payload that converts to null is dropped rather than saved.
                    if (cardModel != null) {
                        newCards.add(cardModel)
                    }
                }
            }
            // Only new cards are added to the session set; updated cards are not.
            cache.appSessionCards.addAll(newCards.map { it.cardId })
            addOrUpdateCards(newCardList = newCards, updateCardList = modifiedCards)
        }
    }

    private fun syncIntervalForType(syncType: SyncType, syncInterval: SyncInterval): Long {
        // Exhaustive over SyncType, so adding an enum value requires a branch here.
        return when (syncType) {
            SyncType.APP_OPEN -> syncInterval.appOpen
            SyncType.INBOX_OPEN -> syncInterval.appInbox
            SyncType.PULL_TO_REFRESH -> syncInterval.pullToRefresh
            SyncType.IMMEDIATE -> syncInterval.immediate
        }
    }

    fun syncDeletedCards() {
        try {
            sdkInstance.logger.log { "$tag syncDeletedCards() : Will sync deleted cards" }
            if (!isModuleEnabled()) return
            // Ids come from storage, filled by persistAndSyncDeletedCards.
            val cardIds = getDeletedCardIds()
            if (cardIds.isEmpty()) {
                sdkInstance.logger.log { "$tag syncDeletedCards() : No cards to delete." }
                return
            }
            sdkInstance.logger.log { "$tag syncDeletedCards() : Deleting cards: $cardIds" }
            val baseRequest = getBaseRequest()
            val requestId = UUID.randomUUID().toString()
            val deleteRequest = DeleteRequest(baseRequest, cardIds, requestId)
            val deleteResponse = syncDeletedCards(deleteRequest)
            // Ids are cleared only after a successful call; on failure they stay stored and are
            // sent again next time.
            if (deleteResponse is ResultSuccess<*>) clearDeletedIds()
        } catch (e: Exception) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag syncDeletedCards() : " }
        }
    }

    fun cardsByCategory(category: String): List<CardMeta> {
        try {
            sdkInstance.logger.log { "$tag cardsByCategory() : Fetching cards for category: $category" }
            if (!isModuleEnabled()) return emptyList()
            val eligibleCardList = mutableListOf<CardMeta>()
            // A displayable pinned card always comes first.
            val pinnedCard = getPinnedCardForCategory(category)
            if (pinnedCard != null) {
                eligibleCardList.add(pinnedCard)
            }
            // The all-cards constant selects every stored card; any other value queries that
            // category.
            val dbCardList =
                if (category == MoECardsCoreConstants.CARDS_CATEGORY_ALL) localRepository.getCards() else localRepository.getCardsForCategory(
                    category
                )
            sdkInstance.logger.log { "$tag cardsByCategory() : Cards for category: $dbCardList" }
            // Removes the pinned card so it is not listed twice; other pinned cards stay in the
            // list and are shown if eligible.
            val cardModelList = dbCardList.filter { it.cardId != pinnedCard?.cardId }
            sdkInstance.logger.log { "$tag cardsByCategory() : Filtered Cards: $cardModelList" }
            val cardMetaList = CardParser(sdkInstance.logger).cardMetaFromEntity(cardModelList)
            // Eligibility is checked at the current time in milliseconds, after the pinned card.
            eligibleCardList.addAll(
                Evaluator(sdkInstance.logger).getCardsEligibleForDisplay(cardMetaList, currentMillis())
            )
            return eligibleCardList
        } catch (e: Exception) {
            // On an exception the result is empty, even if a pinned card was already found.
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag cardsByCategory() : " }
        }
        return emptyList()
    }

    /**
     * Returns the first pinned card, in stored order, that the Evaluator allows at this moment;
     * null when none qualifies or on error.
     */
    private fun getPinnedCardForCategory(category: String): CardMeta? {
        try {
            val pinnedCardModelList = if (category == MoECardsCoreConstants.CARDS_CATEGORY_ALL) {
                localRepository.getPinnedCards()
            } else {
                localRepository.getPinnedCardsForCategory(category)
            }
            if (pinnedCardModelList.isEmpty()) return null
            val pinnedCards = CardParser(sdkInstance.logger).cardMetaFromEntity(pinnedCardModelList)
            val evaluator = Evaluator(sdkInstance.logger)
            val currentTime = currentMillis()
            pinnedCards.forEach {
                if (evaluator.canShowCard(it, currentTime)) {
                    return it
                }
            }
        } catch (e: Exception) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag getPinnedCardForCategory() : " }
        }
        return null
    }

    /**
     * Every active card that can be shown now, the displayable pinned card first.
     */
    fun getActiveCards(): List<CardMeta> = cardsByCategory(MoECardsCoreConstants.CARDS_CATEGORY_ALL)

    /**
     * Counts visible cards that are not clicked and can be shown now; a disabled module, no cards
     * or an error all give 0.
     */
    val unClickedCount: Long
        get() {
            try {
                sdkInstance.logger.log { "$tag getUnClickedCount() : Will fetch un-clicked card count." }
                if (!isModuleEnabled()) return 0
                val cardModelList = localRepository.getVisibleCards()
                if (cardModelList.isEmpty()) return 0
                val cardMetaList = CardParser(sdkInstance.logger).cardMetaFromEntity(cardModelList)
                val evaluator = Evaluator(sdkInstance.logger)
                val currentTime = currentMillis()
                return cardMetaList.filter {
                    !(it.campaignState.isClicked) && evaluator.canShowCard(it, currentTime)
                }.size.toLong()
            } catch (e: Exception) {
                sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag getUnReadCardCount() : " }
            }
            return 0
        }

    /**
     * Counts only those new cards that the Evaluator allows at the current time.
     */
    fun getNewCardCount(): Long {
        try {
            sdkInstance.logger.log { "$tag getNewCardCount() : Will fetch new cards. " }
            if (!isModuleEnabled()) return 0
            val cardModelList = localRepository.getNewCards()
            if (cardModelList.isEmpty()) return 0
            val cardMetaList = CardParser(sdkInstance.logger).cardMetaFromEntity(cardModelList)
            var newCardCount = 0L
            val evaluator = Evaluator(sdkInstance.logger)
            val currentTime = currentMillis()
            cardMetaList.forEach {
                if (evaluator.canShowCard(it, currentTime)) {
                    ++newCardCount
                }
            }
            return newCardCount
        } catch (e: Exception) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag getNewCardCount() : " }
        }
        return 0
    }

    /**
     * Looks up the entity and passes it to the entity overload of deleteCard; an unknown id yields
     * false.
     */
    fun deleteCard(cardId: String) = getCardById(cardId)?.let { deleteCard(it) } ?: false

    /**
     * Unlike the other operations, this one has no try block, so exceptions reach the caller.
     */
    fun syncCardStats() {
        sdkInstance.logger.log { "$tag syncCardStats() : Will sync stats now" }
        if (!isModuleEnabled()) return
        val displayedCards = getShownCards()
        sdkInstance.logger.log { "$tag syncCardStats() : Card Stats will for given Ids: $displayedCards" }
        if (displayedCards.isEmpty()) return
        val cardStats = JSONArray()
        displayedCards.forEach { cardId ->
            getCardById(cardId)?.let {
                cardStats.put(statJsonFromCard(it))
            }
        }
        // When no shown id maps to a stored card, nothing is sent and the shown ids are kept.
        if (cardStats.length() == 0) {
            sdkInstance.logger.log { "$tag syncCardStats() : No status to sync." }
            return
        }
        val baseRequest = getBaseRequest()
        val requestId = UUID.randomUUID().toString()
        val statsRequest = StatsRequest(baseRequest, requestId, cardStats)
        val response = syncStats(statsRequest)
        // On success the shown ids are cleared and the time is stored in seconds; on failure they
        // remain for the next call.
        if (response is ResultSuccess<*>) {
            clearShownCards()
            storeLastStatsSyncTime(currentSeconds())
        }
    }

    /**
     * Only card_id is always present; each other field is added only when positive or true.
     * Example: show count 0, not clicked, firstReceived 120, firstSeen 0 gives just card_id and
     * first_delivered 120.
     */
    private fun statJsonFromCard(card: CardEntity): JSONObject {
        val statJson = JSONObject()
            .put("card_id", card.cardId)
        if (card.campaignState.localShowCount > 0) {
            statJson.put("show_count", card.campaignState.localShowCount)
        }
        if (card.campaignState.isClicked) {
            statJson.put("is_clicked", true)
        }
        if (card.campaignState.firstReceived > 0) {
            statJson.put("first_delivered", card.campaignState.firstReceived)
        }
        if (card.campaignState.firstSeen > 0) {
            statJson.put("first_seen", card.campaignState.firstSeen)
        }
        return statJson
    }

    fun persistAndSyncDeletedCards() {
        // Storing before clearing keeps the ids, and syncDeletedCards then reads them from storage
        // rather than from the cache.
        saveDeletedCardId(cache.deletedCards)
        cache.deletedCards.clear()
        syncDeletedCards()
    }

    fun persistAndSyncCardStats() {
        val userActivity = cache.appSessionCards
        // The session ids become stored shown cards and are cleared so the next call does not
        // store them again; syncCardStats then reads them from storage.
        if (userActivity.isNotEmpty()) storeShownCards(userActivity)
        userActivity.clear()
        syncCardStats()
    }

    fun isModuleEnabled(): Boolean {
        // Both the SDK and storage plus API calls must be enabled; every public operation here
        // checks this first.
        val isEnabled = isSdkEnabled() && isStorageAndAPICallEnabled()
        sdkInstance.logger.log { "$tag isModuleEnabled() : isEnabled? $isEnabled" }
        return isEnabled
    }
}
