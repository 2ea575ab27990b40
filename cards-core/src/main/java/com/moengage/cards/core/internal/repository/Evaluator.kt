package com.moengage.cards.core.internal.repository

import androidx.annotation.VisibleForTesting
import com.moengage.cards.core.internal.model.CardMeta
import com.moengage.cards.core.model.Showtime
import com.moengage.core.LogLevel
import com.moengage.core.internal.CoreEvaluator
import com.moengage.core.internal.logger.Logger
import java.util.Calendar

internal class Evaluator(private val logger: Logger) {
    private val tag = "CardsCore_2.4.0_Evaluator"

    /**
     * Evaluate the show time of the card based on the current time.
     * If the card does not have start and end time, the card can be shown at any time.
     * If the current time is between start and end time, the card can be shown.
     * If neither of the above conditions are met, the card cannot be shown.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun canShowCardNow(showtime: Showtime): Boolean {
        if (showtime.endTime.isNotEmpty() && showtime.startTime.isNotEmpty()) {
            val startTime =
                showtime.startTime.split(":").first().toInt() * 100 + showtime.startTime.split(
                    ":"
                )[1].toInt()
            val endTime =
                showtime.endTime.split(":").first().toInt() * 100 + showtime.endTime.split(":")[1].toInt()
            val calendar = Calendar.getInstance()
            return CoreEvaluator().canShowCampaignNow(
                startTime.toLong(),
                endTime.toLong(),
                calendar[Calendar.HOUR_OF_DAY],
                calendar[Calendar.MINUTE]
            )
        }
        return true
    }

    /**
     * Card is not shown if,
     * 1. the card has reached its max show count
     * 2. the card is not shown within the given time-slot, as defined in [Showtime]
     * 3. the card has expired.
     *
     * @param card to check whether it can be shown
     * @param currentTime of the device
     * @return true if card should be shown, false otherwise.
     */
    fun canShowCard(card: CardMeta, currentTime: Long): Boolean {
        // -1 means no show limit. The check is >=, so with maxCount 3 the card stops after the
        // third show.
        if (card.displayControl.maxCount != -1L && card.campaignState.totalShowCount >= card.displayControl.maxCount) {
            logger.log(LogLevel.INFO) { "$tag canShowCard() : Cannot show card, already shown max times. Card-id: ${card.cardId}" }
            return false
        }
        if (!canShowCardNow(card.displayControl.showtime)) {
            logger.log(LogLevel.INFO) { "$tag canShowCard() : Cannot show card, not in the time slot. Card-id: ${card.cardId}" }
            return false
        }
        // currentTime is in millis and deletionTime in seconds, hence the division. -1 means the
        // card never expires.
        if (card.deletionTime != -1L && card.deletionTime < (currentTime / 1000)) {
            logger.log(LogLevel.INFO) { "$tag canShowCard() : Card has expired. Card-id: ${card.cardId}" }
            return false
        }

        return true
    }

    /**
     * Sync is required if hasCardsSynced is false. OR
     * lastSyncTime + syncInterval < currentTime
     */
    fun isCardSyncRequired(
        hasCardsSynced: Boolean,
        syncInterval: Long,
        lastSyncTime: Long,
        currentTime: Long
    ): Boolean {
        // Strict less-than: with lastSyncTime 100, interval 300 and currentTime 400, no sync is
        // needed yet; at 401 it is.
        return !hasCardsSynced || lastSyncTime + syncInterval < currentTime
    }

    /**
     * Checks and filters out cards that cannot be shown based on the [canShowCard] method.
     * @param cardList List of cards to filter.
     * @param currentTime The current time in milliseconds.
     * @return List of cards that are eligible for display.
     */
    fun getCardsEligibleForDisplay(cardList: List<CardMeta>, currentTime: Long): List<CardMeta> {
        val eligibleCards = mutableListOf<CardMeta>()
        for (card in cardList) {
            if (canShowCard(card, currentTime)) {
                eligibleCards.add(card)
            }
        }
        return eligibleCards
    }

    /**
     * Sync is required if lastSyncTime + syncInterval < currentTime.
     * @param lastSyncTime The last time the stats were synced.
     * @param syncInterval The interval at which stats should be synced.
     * @param currentTime The current time.
     * @return true if stats sync is required, false otherwise.
     */
    fun isStatSyncRequired(lastSyncTime: Long, syncInterval: Long, currentTime: Long): Boolean {
        return lastSyncTime + syncInterval < currentTime
    }
}
