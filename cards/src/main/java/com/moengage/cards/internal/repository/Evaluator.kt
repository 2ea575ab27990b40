package com.moengage.cards.internal.repository

import com.moengage.cards.internal.model.CardMeta
import com.moengage.cards.model.Showtime
import com.moengage.core.internal.MoECoreEvaluator
import com.moengage.core.internal.logger.Logger
import java.util.Calendar

/**
 * This module contain the logic for evaluating the
 * decision from the given data
 */

internal class Evaluator {

    private val tag = "Cards_2.1.00_Evaluator"

    /**
     * @see MoECoreEvaluator.canShowCampaignNow
     */
    fun canShowCardNow(showtime: Showtime): Boolean {

        // An empty start or end time means no time slot was set, so the card may be shown at any
        // hour.
        if (showtime.endTime.isEmpty() || showtime.startTime.isEmpty()) {
            return true
        }

        val checkStart = showtime.startTime.split(":")
        // "HH:mm" is packed as hour*100+minute, e.g. "09:30" becomes 930. Input without a colon or
        // with non-digits throws here.
        val startTime = (checkStart[0].toInt().times(100) + checkStart[1].toInt()).toLong()

        val checkEnd = showtime.endTime.split(":")
        val endTime = (checkEnd[0].toInt().times(100) + checkEnd[1].toInt()).toLong()

        // Uses the device's default time zone and the hour and minute at the moment of the call.
        val rightNow = Calendar.getInstance()

        return MoECoreEvaluator().canShowCampaignNow(
            giveStartTime = startTime,
            giveEndTime = endTime,
            currentHour = rightNow[Calendar.HOUR_OF_DAY],
            currentMinutes = rightNow[Calendar.MINUTE]
        )
    }

    /**
     * This function evaluates whether the given card can be shown or not.
     * Refer the comments in the method body for the step evaluated in this
     * function.
     */
    fun canShowCard(card: CardMeta, currentTime: Long): Boolean {
        //1. check whether the total show count has reached the max count
        if (card.displayControl.maxCount != -1L
            && card.campaignState.totalShowCount >= card.displayControl.maxCount
        ) {
            Logger.i("$tag canShowCard() : Cannot show card, already shown max times. Card-id: ${card.cardId}")
            return false
        }

        //2. check whether card is in the time slot
        if (canShowCardNow(card.displayControl.showtime).not()) {
            Logger.i("$tag canShowCard() : Cannot show card, not in the time slot. Card-id: ${card.cardId}")
            return false
        }

        //3. check whether the card has expired
        if (card.deletionTime != -1L &&
            card.deletionTime < currentTime / 1000
        ) {
            Logger.i("$tag canShowCard() : Card has expired. Card-id: ${card.cardId}")
            return false
        }

        return true
    }

    /**
     * This function checks whether the sync call should be executed to fetch
     * the cards data from the server or not.
     * @return Boolean: representing whether the sync is required or not.
     */
    fun isCardSyncRequired(
        hasCardsSynced: Boolean, syncInterval: Long, lastSyncTime: Long,
        currentTime: Long
    ): Boolean {
        // The first sync always runs. After that a sync runs only once the interval has fully
        // passed. Equality does not trigger it.
        return !hasCardsSynced ||
                lastSyncTime + syncInterval < currentTime
    }

    /**
     * This function return the list of cards that can be displayed
     * to the user.
     */
    fun getCardsEligibleForDisplay(cardList: List<CardMeta>, currentTime: Long): List<CardMeta> {
        // A new list is built, keeping the input order. The input list is not changed.
        val eligibleCards = mutableListOf<CardMeta>()
        for (card in cardList) {
            if (canShowCard(card, currentTime)) {
                eligibleCards.add(card)
            }
        }
        return eligibleCards
    }

    /**
     * This function checks whether the sync for stats should be executed or not
     * @return Boolean: representing whether the sync is required or not.
     *
     */
    fun isStatSyncRequired(lastSyncTime: Long, syncInterval: Long, currentTime: Long): Boolean {
        // The unit of the interval must match the unit of both timestamps.
        return lastSyncTime + syncInterval < currentTime
    }
}
