/*
 * Reads card counts, categories and cards and records card events for one SdkInstance, using the
 * repository, cache and controller that CardInstanceProvider holds for that instance. Each Async
 * variant submits the matching synchronous method to the instance's task handler and posts the
 * result to the main thread, so storage work runs off the main thread and listeners run on it.
 * Most readers catch exceptions, log them and return a zero count or an empty list tagged with the
 * instance's account meta, so a failure looks like empty data. Clicks, dismissals and opening the
 * card section also track analytics events under the instance id.
 */
package com.moengage.cards.core.internal

import android.content.Context
import com.moengage.cards.core.MoECardsCoreConstants
import com.moengage.cards.core.internal.repository.CardParser
import com.moengage.cards.core.listener.CardAvailableListener
import com.moengage.cards.core.listener.NewCardCountAvailableListener
import com.moengage.cards.core.listener.SyncCompleteListener
import com.moengage.cards.core.listener.UnClickedCountListener
import com.moengage.cards.core.model.Card
import com.moengage.cards.core.model.CardData
import com.moengage.cards.core.model.CardInfo
import com.moengage.cards.core.model.NewCardCountData
import com.moengage.cards.core.model.UnClickedCountData
import com.moengage.cards.core.model.enums.SyncType
import com.moengage.core.LogLevel
import com.moengage.core.Properties
import com.moengage.core.analytics.MoEAnalyticsHelper
import com.moengage.core.internal.global.GlobalResources
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.accountMetaForInstance

class CardHelperInternal {

    /**
     * Prefix for every log message written by this class.
     */
    private val tag = "CardsCore_2.4.0_CardHelperInternal"

    fun getUnClickedCardCountAsync(
        context: Context,
        sdkInstance: SdkInstance,
        listener: UnClickedCountListener
    ) {
        try {
            sdkInstance.logger.log { "$tag getUnClickedCardCountAsync() : Will get un-clicked card count and provide callback." }
            // The inner catch logs failures that happen while the runnable runs on the task
            // handler. The outer catch only covers failures while submitting it, so an error in
            // either place never reaches the listener.
            sdkInstance.taskHandler.submitRunnable {
                try {
                    val countData = getUnClickedCardCount(context, sdkInstance)
                    // Only the callback is posted to the main thread; the count was already read
                    // in the background.
                    GlobalResources.mainThread.post { listener.onCountAvailable(countData) }
                } catch (e: Exception) {
                    sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag getUnClickedCardCountAsync() : " }
                }
            }
        } catch (e: Exception) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag getUnClickedCardCountAsync() : " }
        }
    }

    fun getUnClickedCardCount(
        context: Context,
        sdkInstance: SdkInstance
    ): UnClickedCountData {
        return try {
            val count = CardInstanceProvider.getRepositoryForInstance(context, sdkInstance).unClickedCount
            UnClickedCountData(accountMetaForInstance(sdkInstance), count)
        } catch (e: Exception) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag getUnClickedCardCount() : " }
            // A failed read gives a count of 0, so callers cannot tell a storage error from having
            // no un-clicked cards.
            UnClickedCountData(accountMetaForInstance(sdkInstance), 0)
        }
    }

    fun getNewCardCountAsync(
        context: Context,
        sdkInstance: SdkInstance,
        listener: NewCardCountAvailableListener
    ) {
        try {
            sdkInstance.logger.log { "$tag getNewCardCountAsync() : Will get new card and provide callback" }
            sdkInstance.taskHandler.submitRunnable {
                try {
                    val newCardCountData = getNewCardCount(context, sdkInstance)
                    GlobalResources.mainThread.post { listener.onCountAvailable(newCardCountData) }
                } catch (e: Exception) {
                    sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag getNewCardCountAsync() : " }
                }
            }
        } catch (e: Exception) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag getNewCardCountAsync() : " }
        }
    }

    fun getNewCardCount(
        context: Context,
        sdkInstance: SdkInstance
    ): NewCardCountData {
        return try {
            // Same pattern as the un-clicked count: the repository supplies the number and the
            // account meta tags it. Any exception turns the result into 0.
            val count = CardInstanceProvider.getRepositoryForInstance(context, sdkInstance).getNewCardCount()
            NewCardCountData(accountMetaForInstance(sdkInstance), count)
        } catch (e: Exception) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag getNewCardCount() : " }
            NewCardCountData(accountMetaForInstance(sdkInstance), 0)
        }
    }

    fun deleteCard(context: Context, sdkInstance: SdkInstance, cards: List<Card>) {
        try {
            sdkInstance.taskHandler.submitRunnable {
                try {
                    // For each card, the entry is removed from storage, its id is added to the
                    // cache's deletedCards and a dismissal event is tracked. The catch sits
                    // outside the loop, so if the second of three cards fails, the third is
                    // neither deleted nor tracked.
                    cards.forEach { card ->
                        CardInstanceProvider.getRepositoryForInstance(context, sdkInstance).deleteCard(card.cardId)
                        CardInstanceProvider.getCacheForInstance(sdkInstance).deletedCards.add(card.cardId)
                        trackCardDeleted(context, sdkInstance, card)
                    }
                } catch (e: Exception) {
                    sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag deleteCard() : " }
                }
            }
        } catch (e: Exception) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag deleteCard() : " }
        }
    }

    /**
     * Has no try of its own and relies on the catch in deleteCard. A tracking failure therefore
     * stops the rest of that delete loop.
     */
    private fun trackCardDeleted(context: Context, sdkInstance: SdkInstance, card: Card) {
        val eventProperties = Properties()
        addMetaToEventProperties(card, eventProperties)
        MoEAnalyticsHelper.trackEvent(
            context,
            "MOE_CARD_DISMISSED",
            eventProperties,
            sdkInstance.instanceMeta.instanceId
        )
    }

    fun getCardForCategoryAsync(
        context: Context,
        sdkInstance: SdkInstance,
        category: String,
        listener: CardAvailableListener
    ) {
        try {
            // A blank category such as "  " returns at once without submitting work, so the
            // listener is never called.
            if (category.isBlank()) {
                return
            }
            sdkInstance.taskHandler.submitRunnable {
                try {
                    val inboxData = getCardForCategory(context, sdkInstance, category)
                    GlobalResources.mainThread.post { listener.onCardAvailable(inboxData) }
                } catch (e: Exception) {
                    sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag getCardForCategoryAsync() : " }
                }
            }
        } catch (e: Exception) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag getCardForCategoryAsync() : " }
        }
    }

    fun getCardForCategory(
        context: Context,
        sdkInstance: SdkInstance,
        category: String
    ): CardData {
        return try {
            // Guards direct callers as well, because only the async wrapper checks for a blank
            // category before reaching here.
            if (category.isBlank()) {
                return CardData(accountMetaForInstance(sdkInstance), emptyList())
            }
            val repository = CardInstanceProvider.getRepositoryForInstance(context, sdkInstance)
            val parser = CardParser(sdkInstance.logger)
            // Stored entries for the category are turned into card templates by CardParser, and
            // that list becomes the CardData payload.
            val entities = repository.cardsByCategory(category)
            val templates = parser.cardTemplateFromMeta(entities)
            return CardData(accountMetaForInstance(sdkInstance), templates)
        } catch (e: Exception) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag getCardForCategory() : " }
            CardData(accountMetaForInstance(sdkInstance), emptyList())
        }
    }

    fun trackCardClicked(context: Context, sdkInstance: SdkInstance, card: Card, widgetId: Int) {
        try {
            val eventProperties = Properties()
            addMetaToEventProperties(card, eventProperties)
            // -1 means there is no widget, and any other value is attached as WIDGET_ID. For
            // example, widgetId 3 adds WIDGET_ID=3 to the click event's properties.
            if (widgetId != -1) {
                eventProperties.addAttribute(MoECardsCoreConstants.WIDGET_ID, widgetId)
            }
            MoEAnalyticsHelper.trackEvent(
                context,
                "MOE_CARD_CLICKED",
                eventProperties,
                sdkInstance.instanceMeta.instanceId
            )
            // The caller's Card object is changed in place: it is marked clicked and unpinned,
            // then handed to the controller to store. The event is tracked first, so if tracking
            // throws, this state is never updated.
            card.metaData.campaignState.isClicked = true
            card.metaData.isPinned = false
            CardInstanceProvider.getControllerForInstance(sdkInstance).updateCardState(context, card)
        } catch (e: Exception) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag trackCardClicked() : " }
        }
    }

    /**
     * No try/catch here, so any exception from the controller reaches the caller.
     */
    fun trackCardDelivered(context: Context, sdkInstance: SdkInstance) {
        val controller = CardInstanceProvider.getControllerForInstance(sdkInstance)
        controller.trackCardDelivered(context)
    }

    fun onCardSectionUnloaded(sdkInstance: SdkInstance) {
        try {
            sdkInstance.logger.log { "$tag onInboxGoingToBackground() : " }
            // Empties the cache's record of cards for the current inbox session, so the next load
            // starts a new session.
            CardInstanceProvider.getCacheForInstance(sdkInstance).inboxSessionCards.clear()
        } catch (e: Exception) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag onInboxGoingToBackground() : " }
        }
    }

    fun getCardCategories(context: Context, sdkInstance: SdkInstance): List<String> {
        return try {
            val repository = CardInstanceProvider.getRepositoryForInstance(context, sdkInstance)
            repository.getCategories()
        } catch (e: Exception) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag getCardCategories() : " }
            emptyList()
        }
    }

    fun cardShown(context: Context, sdkInstance: SdkInstance, card: Card) {
        CardInstanceProvider.getControllerForInstance(sdkInstance).onCardShown(context, card)
    }

    fun onCardSectionLoaded(
        context: Context,
        sdkInstance: SdkInstance,
        listener: SyncCompleteListener
    ) {
        // Runs in a fixed order: the inbox-clicked event is tracked, card delivery is recorded,
        // and then an INBOX_OPEN sync is requested, which reports through the listener. Nothing
        // here catches exceptions.
        sdkInstance.logger.log { "$tag onInboxOpen() : " }
        MoEAnalyticsHelper.trackEvent(
            context,
            "MOE_CARD_INBOX_CLICKED",
            Properties(),
            sdkInstance.instanceMeta.instanceId
        )
        CardInstanceProvider.getControllerForInstance(sdkInstance).trackCardDelivered(context)
        CardInstanceProvider.getControllerForInstance(sdkInstance).syncCards(context, SyncType.INBOX_OPEN, listener)
    }

    /**
     * Requests a sync of type PULL_TO_REFRESH; completion is reported through the listener by the
     * controller.
     */
    fun refreshCards(context: Context, sdkInstance: SdkInstance, listener: SyncCompleteListener) {
        CardInstanceProvider.getControllerForInstance(sdkInstance).syncCards(
            context, SyncType.PULL_TO_REFRESH, listener
        )
    }

    /**
     * Combines the stored categories, the show-all-tab flag and the controller's active cards into
     * one CardInfo. Unlike the other readers it has no catch, so a repository or controller
     * failure reaches the caller instead of returning empty data.
     */
    fun getCardInfo(context: Context, sdkInstance: SdkInstance): CardInfo {
        val repository = CardInstanceProvider.getRepositoryForInstance(context, sdkInstance)
        return CardInfo(
            accountMetaForInstance(sdkInstance),
            repository.getCategories(),
            repository.isShowAllTabEnabled(),
            CardInstanceProvider.getControllerForInstance(sdkInstance).getAllActiveCards(context)
        )
    }
}
