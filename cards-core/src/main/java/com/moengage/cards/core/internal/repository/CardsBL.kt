/*
 * Runs the card business logic for one SDK instance: it tracks delivery events for new cards,
 * records shown cards and their impressions, syncs deleted cards and stats, and wipes card data on
 * logout or on request. Every method gets the repository and the in-memory cache from
 * CardInstanceProvider for this sdkInstance. The cache's three sets (deletedCards,
 * appSessionCards, inboxSessionCards) are shared across calls. onCardShown changes the card's
 * campaignState in memory, saves it through updateCardState, and only then tracks the impression.
 * All public methods except onCardShown catch every Throwable and log it instead of throwing.
 */
package com.moengage.cards.core.internal.repository

import android.content.Context
import com.moengage.cards.core.internal.CardInstanceProvider
import com.moengage.cards.core.internal.addMetaToEventProperties
import com.moengage.cards.core.model.Card
import com.moengage.core.LogLevel
import com.moengage.core.Properties
import com.moengage.core.analytics.MoEAnalyticsHelper
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.currentMillis
import com.moengage.core.internal.utils.currentSeconds

internal class CardsBL(private val sdkInstance: SdkInstance) {
    private val tag = "CardsCore_2.4.0_CardsBL"

    fun trackCardDelivered(context: Context) {
        try {
            sdkInstance.logger.log { "$tag trackCardDelivered() : " }

            val repository = CardInstanceProvider.getRepositoryForInstance(context, sdkInstance)
            val cardsFromDb = repository.getCards()
            // With no stored cards there is nothing to deliver, so no parser, evaluator or event
            // is created.
            if (cardsFromDb.isEmpty()) {
                return
            }
            val parser = CardParser(sdkInstance.logger)
            val cards = parser.cardMetaFromEntity(cardsFromDb)
            val evaluator = Evaluator(sdkInstance.logger)
            val currentMillis = currentMillis()
            for (card in cards) {
                // Only cards that are still flagged new and pass Evaluator.canShowCard get an
                // event: the max show count, the time slot, and the deletion time compared with
                // currentMillis / 1000.
                if (card.isNewCard && evaluator.canShowCard(card, currentMillis)) {
                    val properties = Properties()
                    addMetaToEventProperties(card.metaData, card.category, properties)
                    properties.setNonInteractive()
                    MoEAnalyticsHelper.trackEvent(
                        context,
                        "MOE_CARD_DELIVERED",
                        properties,
                        sdkInstance.instanceMeta.instanceId
                    )
                    // The flag is cleared only after the event is tracked, so the next call does
                    // not send the event again. If trackEvent throws, the catch ends the loop and
                    // the remaining cards stay new.
                    repository.updateNewCardState(card.cardId, false)
                }
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) {
                "$tag trackCardDelivered() : "
            }
        }
    }

    fun onLogout(context: Context) {
        try {
            sdkInstance.logger.log { "$tag onLogout() : " }

            val repository = CardInstanceProvider.getRepositoryForInstance(context, sdkInstance)
            // Deleted cards and stats are handled before clearData while the data still exists.
            // The cache is cleared after that.
            repository.persistAndSyncDeletedCards()
            repository.persistAndSyncCardStats()
            repository.clearData()

            // Clearing the session sets as well keeps card ids from the previous user out of the
            // deduplication and app-session bookkeeping.
            CardInstanceProvider.getCacheForInstance(sdkInstance = sdkInstance).apply {
                deletedCards.clear()
                appSessionCards.clear()
                inboxSessionCards.clear()
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) {
                "$tag onLogout() : "
            }
        }
    }

    /**
     * Saves the card's campaign state, pinned flag and deletion time, keyed by cardId. A failure
     * is logged and not rethrown.
     */
    fun updateCardState(context: Context, card: Card) {
        try {
            sdkInstance.logger.log { "$tag updateCardState() : $card" }

            val repository = CardInstanceProvider.getRepositoryForInstance(context, sdkInstance)
            repository.updateCardState(
                cardId = card.cardId,
                campaignState = card.metaData.campaignState,
                isPinned = card.metaData.isPinned,
                deletionTime = card.metaData.deletionTime,
            )
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) {
                "$tag updateCardState() : "
            }
        }
    }

    /**
     * This method has no try/catch, so an exception from the cache or updateFirstSeen reaches the
     * caller. A card is counted once per inbox session: if it is shown twice in the same session,
     * its counts rise from 0 to 1 only once.
     */
    fun onCardShown(context: Context, card: Card) {
        sdkInstance.logger.log { "$tag onCardShown() : Card $card" }

        val cacheForInstance = CardInstanceProvider.getCacheForInstance(sdkInstance)
        //process the card as shown if it is not already shown in the current inbox session.
        if (cacheForInstance.inboxSessionCards.contains(card.cardId)) return

        //update the campaignState whenever a card is shown.
        val campaignState = card.metaData.campaignState
        campaignState.localShowCount = campaignState.localShowCount + 1
        // totalShowCount is the value Evaluator.canShowCard compares with displayControl.maxCount.
        campaignState.totalShowCount = campaignState.totalShowCount + 1

        //For first seen
        if (card.metaData.campaignState.firstSeen == -1L) {
            // -1 marks a card never seen before. That makes the expiry window start only at the
            // first impression.
            updateFirstSeen(card)
        }

        // The id is recorded after the counts change so later calls in this inbox session return
        // early. appSessionCards keeps the id for the whole app session.
        cacheForInstance.inboxSessionCards.add(card.cardId)
        cacheForInstance.appSessionCards.add(card.cardId)

        //update state and impression event
        updateCardState(context, card)
        // The impression is tracked after the state is written, so the saved counts already
        // include this showing.
        trackCardImpression(context, card)
    }

    /**
     * firstSeen is in seconds. For example, firstSeen 1000 and expireAfterSeen 600 give
     * deletionTime 1600. Evaluator treats the card as expired once currentTime / 1000 passes 1600.
     * When expireAfterSeen is -1, deletionTime is left unchanged.
     */
    private fun updateFirstSeen(card: Card) {
        card.metaData.campaignState.firstSeen = currentSeconds()
        if (card.metaData.displayControl.expireAfterSeen != -1L) {
            //A card should be expired based on [first_seen time] + [expires_after_seen]
            card.metaData.deletionTime =
                card.metaData.campaignState.firstSeen + card.metaData.displayControl.expireAfterSeen
        }
    }

    /**
     * Unlike the delivery event, this passes the whole card to addMetaToEventProperties, not just
     * its metaData and category.
     */
    private fun trackCardImpression(context: Context, card: Card) {
        val properties = Properties()
        addMetaToEventProperties(card, properties)
        properties.setNonInteractive()
        MoEAnalyticsHelper.trackEvent(
            context,
            "MOE_CARD_IMPRESSION",
            properties,
            sdkInstance.instanceMeta.instanceId
        )
    }

    fun syncData(context: Context) {
        try {
            sdkInstance.logger.log { "$tag syncData() : " }

            val repository = CardInstanceProvider.getRepositoryForInstance(context, sdkInstance)

            // These are the same two steps onLogout runs, without clearing anything afterward.
            repository.persistAndSyncDeletedCards()

            repository.persistAndSyncCardStats()
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) {
                "$tag syncData() : "
            }
        }
    }

    fun clearData(context: Context) {
        try {
            sdkInstance.logger.log { "$tag clearData() : " }
            val repository = CardInstanceProvider.getRepositoryForInstance(context, sdkInstance)
            // Unlike onLogout, nothing is synced before the repository is cleared.
            repository.clearData()
            CardInstanceProvider.getCacheForInstance(sdkInstance = sdkInstance).apply {
                deletedCards.clear()
                appSessionCards.clear()
                inboxSessionCards.clear()
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag clearData() : " }

        }
    }
}
