package com.moengage.cards.internal.repository

import com.moengage.cards.MoECardHelper
import com.moengage.cards.internal.CardController
import com.moengage.cards.internal.model.CardData
import com.moengage.cards.internal.model.CardMeta
import com.moengage.cards.internal.model.CardModel
import com.moengage.cards.internal.model.SyncInterval
import com.moengage.cards.internal.model.SyncType
import com.moengage.cards.internal.model.network.DeleteRequest
import com.moengage.cards.internal.model.network.StatsRequest
import com.moengage.cards.internal.model.network.SyncRequest
import com.moengage.cards.internal.repository.local.LocalRepository
import com.moengage.cards.internal.repository.remote.RemoteRepository
import com.moengage.cards.model.CampaignState
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.remoteconfig.RConfigManager
import com.moengage.core.internal.utils.JsonBuilder
import com.moengage.core.internal.utils.MoEUtils
import com.moengage.core.model.FeatureStatus
import java.util.LinkedList
import org.json.JSONArray
import org.json.JSONObject

internal class CardRepository(
    private val remoteRepository: RemoteRepository,
    private val localRepository: LocalRepository
) : RemoteRepository, LocalRepository {

    private val tag = "Cards_2.1.00_CardRepository"
    fun syncCards(syncType: SyncType): Boolean = synchronized(CardRepository::class.java) {
        if (!isModuleEnabled()) return false
        var isNewCardsAvailable = false
        try {
            Logger.v("$tag syncCards() : Will try to sync cards. Sync type: $syncType")
            val currentTime = MoEUtils.currentSeconds()
            if (CardController.isSyncInProgress) return false
            val lastCardSyncTime = getLastCardSyncTime()
            Logger.v("$tag syncCards() : Last Sync Time: $lastCardSyncTime")
            val syncInterval = getSyncInterval()
            Logger.v("$tag syncCards() : Sync Interval: $syncInterval")
            val evaluator = Evaluator()
            if (!evaluator.isCardSyncRequired(
                    hasCardSynced = CardController.hasCardSynced,
                    cardSyncInterval = syncIntervalForType(syncType, syncInterval),
                    lastSyncTime = lastCardSyncTime,
                    currentTime = currentTime
                )
            ) {
                Logger.v("$tag syncCards() : Sync not required. returning.")
                CardController.instance.notifySyncCompleteListener(
                    syncType,
                    isNewCardsAvailable,
                    emptySet()
                )
                CardController.isSyncInProgress = false
                return false
            }
            Logger.v("$tag syncCards() : Syncing cards.")
            CardController.isSyncInProgress = true
            val baseRequest = getBaseRequest()
            val uniqueId = MoEUtils.getRequestId()
            val syncRequest = SyncRequest(baseRequest, uniqueId, lastCardSyncTime, getCardIds())
            val syncResponse = syncCards(syncRequest)
            val syncData = syncResponse.syncData
            if (!syncResponse.isSuccess || syncData == null) {
                CardController.instance.notifySyncCompleteListener(
                    syncType,
                    isNewCardsAvailable,
                    emptySet()
                )
                CardController.isSyncInProgress = false
                return false
            }
            saveLastCardSyncTime(currentTime)
            syncData.syncInterval?.let { storeSyncInterval(it) }
            storeShowAllTabState(syncData.shouldShowAllTab)
            CardController.hasCardSynced = true
            if (syncData.deletedCampaigns.isNotEmpty()) {
                isNewCardsAvailable = true
                syncData.deletedCampaigns.forEach { deleteCard(it) }
            }
            storeCategories(syncData.categoriesList)
            deleteExpiredCampaigns(currentTime)

            val cardMap = getAllCards().toMutableMap()
            if (syncData.cardList.isEmpty()) {
                CardController.instance.notifySyncCompleteListener(
                    syncType,
                    isNewCardsAvailable,
                    emptySet()
                )
                CardController.isSyncInProgress = false
                return false
            }
            saveCards(cardMap, syncData.cardList, syncRequest)
            CardController.isSyncInProgress = false
            CardController.instance.notifySyncCompleteListener(
                syncType,
                true,
                emptySet()
            )
            return true
        } catch (e: Exception) {
            Logger.e("$tag syncCards() : ", e)
            CardController.instance.notifySyncCompleteListener(
                syncType,
                false,
                emptySet()
            )
        }
        CardController.isSyncInProgress = false
        return false
    }

    private fun deleteExpiredCampaigns(currentTime: Long) {
        val expiredCampaigns = getCampaignsEligibleForDeletion(currentTime)
        if (expiredCampaigns.isNotEmpty()) {
            MoECardHelper.instance.deletedCards.addAll(expiredCampaigns)
        }
        removeExpiredCards(currentTime)
    }

    private fun saveCards(
        cardMap: MutableMap<String, CardModel>,
        currentCards: List<CardData>,
        syncRequest: SyncRequest
    ) {
        val parser = CardParser()
        if (cardMap.isEmpty()) {
            val newCards =
                parser.cardDataToCardModel(currentCards, syncRequest.uniqueId)
            addOrUpdateCards(newCards, emptyList())
        } else {
            val newCards = mutableListOf<CardModel>()
            val modifiedCards = mutableListOf<CardModel>()
            currentCards.forEach { data ->
                val model = cardMap[data.cardId]
                if (model != null) {
                    val cardModel =
                        parser.updateExistingCard(cardData = data, cardModel = model, syncRequest.uniqueId)
                    cardMap.remove(data.cardId)
                    modifiedCards.add(cardModel)
                } else {
                    val cardModel: CardModel? =
                        parser.cardDataToCardModel(data, syncRequest.uniqueId)
                    if (cardModel != null) {
                        newCards.add(cardModel)
                    }
                }
            }
            MoECardHelper.instance.onNewCardsAvailable(newCards)
            addOrUpdateCards(newCardList = newCards, updateCardList = modifiedCards)
        }
    }

    private fun syncIntervalForType(syncType: SyncType, syncInterval: SyncInterval): Long {
        return when (syncType) {
            SyncType.APP_OPEN -> syncInterval.appOpen
            SyncType.INBOX_OPEN -> syncInterval.appInbox
            SyncType.PULL_TO_REFRESH -> syncInterval.pullToRefresh
        }
    }

    fun syncDeletedCards() {
        try {
            Logger.v("$tag syncDeletedCards() : Will sync deleted cards")
            if (!isModuleEnabled()) return
            val cardIds = getDeletedCardIds()
            if (cardIds.isEmpty()) {
                Logger.v("$tag syncDeletedCards() : No cards to delete.")
                return
            }
            Logger.v("$tag syncDeletedCards() : Deleting cards: $cardIds")
            val baseRequest = getBaseRequest()
            val requestId = MoEUtils.getRequestId()
            val deleteRequest = DeleteRequest(baseRequest, cardIds, requestId)
            val deleteResponse = syncDeletedCards(deleteRequest)
            if (deleteResponse.isSuccess) clearDeletedIds()
        } catch (e: Exception) {
            Logger.e("$tag syncDeletedCards() : ", e)
        }
    }

    fun cardsByCategory(category: String): List<CardMeta> {
        try {
            Logger.v("$tag cardsByCategory() : Fetching cards for category: $category")
            if (!isModuleEnabled()) return emptyList()
            val eligibleCardList = mutableListOf<CardMeta>()
            // A displayable pinned card always comes first.
            val pinnedCard = getPinnedCardForCategory(category)
            if (pinnedCard != null) {
                eligibleCardList.add(pinnedCard)
            }
            val dbCardList =
                if (category == "All") localRepository.getCards() else localRepository.getCardsForCategory(
                    category
                )
            Logger.v("$tag cardsByCategory() : Cards for category: $dbCardList")
            val cardModelList = dbCardList.filter { it.cardId != pinnedCard?.cardId }
            Logger.v("$tag cardsByCategory() : Filtered Cards: $cardModelList")
            val cardMetaList = CardParser().cardMetaFromCardModel(cardModelList)
            eligibleCardList.addAll(
                Evaluator().getCardsEligibleForDisplay(cardMetaList, MoEUtils.currentMillis())
            )
            return eligibleCardList
        } catch (e: Exception) {
            Logger.e("$tag cardsByCategory() : ", e)
        }
        return emptyList()
    }

    private fun getPinnedCardForCategory(category: String): CardMeta? {
        try {
            val pinnedCardModelList = if (category == "All") {
                localRepository.getPinnedCards()
            } else {
                localRepository.getPinnedCardsForCategory(category)
            }
            if (pinnedCardModelList.isEmpty()) return null
            val pinnedCards = CardParser().cardMetaFromCardModel(pinnedCardModelList)
            val evaluator = Evaluator()
            val currentTime = MoEUtils.currentMillis()
            pinnedCards.forEach {
                if (evaluator.canShowCard(it, currentTime)) {
                    return it
                }
            }
        } catch (e: Exception) {
            Logger.e("$tag getPinnedCardForCategory() : ", e)
        }
        return null
    }

    fun getUnClickedCount(): Long {
        try {
            Logger.v("$tag getUnClickedCount() : Will fetch un-clicked card count.")
            if (!isModuleEnabled()) return 0
            val cardModelList = localRepository.getVisibleCards()
            if (cardModelList.isEmpty()) return 0
            val cardMetaList = CardParser().cardMetaFromCardModel(cardModelList)
            val evaluator = Evaluator()
            val currentTime = MoEUtils.currentMillis()
            return cardMetaList.filter {
                !(it.campaignState.isClicked) && evaluator.canShowCard(it, currentTime)
            }.size.toLong()
        } catch (e: Exception) {
            Logger.e("$tag getUnReadCardCount() : ", e)
        }
        return 0
    }

    fun getNewCardCount(): Long {
        try {
            Logger.v("$tag getNewCardCount() : Will fetch new cards. ")
            if (!isModuleEnabled()) return 0
            val cardModelList = localRepository.getNewCards()
            if (cardModelList.isEmpty()) return 0
            val cardMetaList = CardParser().cardMetaFromCardModel(cardModelList)
            var newCardCount = 0L
            val evaluator = Evaluator()
            val currentTime = MoEUtils.currentMillis()
            cardMetaList.forEach {
                if (evaluator.canShowCard(it, currentTime)) {
                    ++newCardCount
                }
            }
            return newCardCount
        } catch (e: Exception) {
            Logger.e("$tag getNewCardCount() : ", e)
        }
        return 0
    }

    fun syncCardStats() {
        Logger.v("$tag syncCardStats() : Will sync stats now")
        if (!isModuleEnabled()) return
        val displayedCards = getShownCards()
        Logger.v("$tag syncCardStats() : Card Stats will for given Ids: $displayedCards")
        if (displayedCards.isEmpty()) return
        val cardStats = JSONArray()
        displayedCards.forEach { cardId ->
            getCardById(cardId)?.let {
                cardStats.put(statJsonFromCard(it))
            }
        }
        if (cardStats.length() == 0) {
            Logger.v("$tag syncCardStats() : No status to sync.")
            return
        }
        val baseRequest = getBaseRequest()
        val uniqueId = MoEUtils.getRequestId()
        val statsRequest = StatsRequest(baseRequest, uniqueId, cardStats)
        val response = syncStats(statsRequest)
        if (response.isSuccess) {
            clearShownCards()
            storeLastStatsSyncTime(MoEUtils.currentSeconds())
        }
    }

    private fun statJsonFromCard(card: CardModel): JSONObject {
        val jsonBuilder = JsonBuilder()
            .putString("card_id", card.cardId)
        if (card.campaignState.localShowCount > 0) {
            jsonBuilder.putLong("show_count", card.campaignState.localShowCount)
        }
        if (card.campaignState.isClicked) {
            jsonBuilder.putBoolean("is_clicked", true)
        }
        if (card.campaignState.firstReceived > 0) {
            jsonBuilder.putLong("first_delivered", card.campaignState.firstReceived)
        }
        if (card.campaignState.firstSeen > 0) {
            jsonBuilder.putLong("first_seen", card.campaignState.firstSeen)
        }
        return jsonBuilder.build()
    }

    fun persistAndSyncDeletedCards() {
        saveDeletedCardId(MoECardHelper.instance.deletedCards)
        MoECardHelper.instance.deletedCards.clear()
        syncDeletedCards()
    }

    fun persistAndSyncCardStats() {
        val userActivity = MoECardHelper.instance.appSessionCards
        if (userActivity.isNotEmpty()) storeShownCards(userActivity)
        MoECardHelper.instance.clearAppSessionCards()
        syncCardStats()
    }

    fun isModuleEnabled(): Boolean {
        val isEnabled =
            (getFeatureStatus().isSdkEnabled && RConfigManager.getConfig().isAppEnabled && RConfigManager.getConfig().isCardsEnabled)
        Logger.v("$tag isModuleEnabled() : isEnabled? $isEnabled")
        return isEnabled
    }

    override fun addOrUpdateCards(newCardList: List<CardModel>, updateCardList: List<CardModel>) {
        localRepository.addOrUpdateCards(newCardList, updateCardList)
    }

    override fun clearData() {
        localRepository.clearData()
    }

    override fun clearDeletedIds() {
        localRepository.clearDeletedIds()
    }

    override fun clearShownCards() {
        localRepository.clearShownCards()
    }

    override fun deleteCard(cardId: String) = localRepository.deleteCard(cardId)

    override fun getAllCards(): MutableMap<String, CardModel> = localRepository.getAllCards()

    override fun getBaseRequest() = localRepository.getBaseRequest()

    override fun getCampaignsEligibleForDeletion(currentTime: Long): MutableSet<String> {
        return localRepository.getCampaignsEligibleForDeletion(currentTime)
    }

    override fun getCardById(cardId: String): CardModel? {
        return localRepository.getCardById(cardId)
    }

    override fun getCardIds(): List<String> = localRepository.getCardIds()

    override fun getCards() = localRepository.getCards()

    override fun getCardsForCategory(category: String) = localRepository.getCardsForCategory(category)

    override fun getCategories(): LinkedList<String> = localRepository.getCategories()

    override fun getDeletedCardIds(): Set<String> = localRepository.getDeletedCardIds()

    override fun getFeatureStatus(): FeatureStatus = localRepository.getFeatureStatus()

    override fun getLastCardSyncTime(): Long = localRepository.getLastCardSyncTime()

    override fun getLastStatsSyncTime(): Long = localRepository.getLastStatsSyncTime()

    override fun getNewCards(): List<CardModel> = localRepository.getNewCards()

    override fun getPinnedCards(): List<CardModel> = localRepository.getPinnedCards()

    override fun getPinnedCardsForCategory(category: String): List<CardModel> {
        return localRepository.getPinnedCardsForCategory(category)
    }

    override fun getShownCards(): Set<String> = localRepository.getShownCards()

    override fun getSyncInterval(): SyncInterval = localRepository.getSyncInterval()

    override fun getVisibleCards(): List<CardModel> = localRepository.getVisibleCards()

    override fun insertCard(cardModel: CardModel) = localRepository.insertCard(cardModel)

    override fun isShowAllTabEnabled(): Boolean = localRepository.isShowAllTabEnabled()

    override fun removeExpiredCards(time: Long) = localRepository.removeExpiredCards(time)

    override fun saveDeletedCardId(cardIds: Set<String>) {
        localRepository.saveDeletedCardId(cardIds)
    }

    override fun saveLastCardSyncTime(time: Long) {
        localRepository.saveLastCardSyncTime(time)
    }

    override fun storeCategories(categories: JSONArray) {
        localRepository.storeCategories(categories)
    }

    override fun storeLastStatsSyncTime(time: Long) {
        localRepository.storeLastStatsSyncTime(time)
    }

    override fun storeShowAllTabState(state: Boolean) {
        localRepository.storeShowAllTabState(state)
    }

    override fun storeShownCards(cardIds: Set<String>) {
        localRepository.storeShownCards(cardIds)
    }

    override fun storeSyncInterval(syncInterval: SyncInterval) {
        localRepository.storeSyncInterval(syncInterval)
    }

    override fun updateCardState(
        cardId: String,
        campaignState: CampaignState,
        isPinned: Boolean,
        deletionTime: Long
    ) = localRepository.updateCardState(cardId, campaignState, isPinned, deletionTime)

    override fun updateNewCardState(cardId: String, state: Boolean) = localRepository.updateNewCardState(cardId, state)

    override fun syncCards(syncRequest: SyncRequest) = remoteRepository.syncCards(syncRequest)

    override fun syncDeletedCards(deleteRequest: DeleteRequest) = remoteRepository.syncDeletedCards(deleteRequest)

    override fun syncStats(statsRequest: StatsRequest) = remoteRepository.syncStats(statsRequest)
}
