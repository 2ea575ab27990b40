/*
 * Public entry point of the cards module, kept as one process-wide instance. Reads of cards and
 * counts run through the repository and CardController on TaskManager worker threads, and the
 * results are posted to the registered CardListener on the controller's main-thread handler. Card
 * events (impression, click, dismissal, inbox open, delivery) are tracked with Properties built
 * from a card's category and metadata map. Two in-memory id sets record what was shown:
 * inboxSessionCards limits show counting to once per inbox visit and is emptied by
 * onInboxGoingToBackground, while appSessionCards collects shown and newly synced ids until
 * clearAppSessionCards. Changes to a card's state are persisted by submitting an UpdateStateTask.
 */
package com.moengage.cards

import android.app.Activity
import android.content.Context

import androidx.annotation.RestrictTo

import com.moe.pushlibrary.MoEHelper
import com.moengage.cards.internal.CardController
import com.moengage.cards.internal.Injection
import com.moengage.cards.internal.model.CardModel
import com.moengage.cards.internal.repository.CardParser
import com.moengage.cards.internal.repository.tasks.UpdateStateTask
import com.moengage.cards.listener.CardListener
import com.moengage.cards.model.Card
import com.moengage.cards.ui.adapter.CardAdapter
import com.moengage.cards.ui.adapter.sdkdefault.DefaultCardAdapter
import com.moengage.core.Properties
import com.moengage.core.internal.MoEConstants
import com.moengage.core.internal.executor.ITask
import com.moengage.core.internal.executor.TaskManager
import com.moengage.core.internal.executor.TaskResult
import com.moengage.core.internal.executor.Work
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.utils.MoEUtils

import java.util.LinkedList

class MoECardHelper private constructor() {

    private val tag = "${MODULE_TAG}MoECardHelper"

    /**
     * Starts as a plain CardListener, so callbacks always have a receiver even before
     * registerListener replaces it. The setter is private, so registerListener is the only way to
     * swap it.
     */
    @get:RestrictTo(RestrictTo.Scope.LIBRARY)
    var cardListener = CardListener()
        private set
    /**
     * Adapter supplied by the app. While it is null, getCardAdapter falls back to a
     * DefaultCardAdapter.
     */
    private var cardAdapter: CardAdapter? = null

    /**
     * Ids of cards shown or newly delivered during the app session. onInboxGoingToBackground
     * leaves it intact, and clearAppSessionCards empties it.
     */
    val appSessionCards: MutableSet<String> = mutableSetOf()
    /**
     * Ids already counted as shown in the current inbox visit. onCardShown returns early for any
     * id found here.
     */
    internal val inboxSessionCards: MutableSet<String> = mutableSetOf()

    /**
     * Filled from a worker thread after the repository delete in deleteCard finishes.
     */
    internal val deletedCards: MutableSet<String> = mutableSetOf()

    companion object {

        // Volatile so that the unlocked first read in getInstance sees an instance published by
        // another thread.
        @Volatile
        private var instance: MoECardHelper? = null

        // Key under which a card's category is added to every tracked card event.
        const val CATEGORY: String = "moe_card_category"
        const val WIDGET_ID: String = "moe_widget_id"
        // Tab name that getCardCategories puts first when the show-all tab is enabled.
        const val CATEGORY_ALL: String = "All"

        @JvmStatic
        fun getInstance(): MoECardHelper =
                instance ?: synchronized(MoECardHelper::class.java) {
                    // The second null check inside the lock stops two threads that both saw null
                    // from each creating an instance.
                    instance ?: MoECardHelper().also { instance = it }
                }

    }

    fun registerListener(cardListener: CardListener) {
        this.cardListener = cardListener
    }

    /**
     * Returns nothing itself. The count is computed off the main thread and delivered through
     * onUnClickedCountAvailable on the main thread.
     */
    fun getUnClickedCardCount(context: Context) {
        Logger.v("$tag getUnReadCardCount() : Will get un-clicked card count and provide callback.")
        TaskManager.getInstance().execute(object : Work {
            override fun doWork() {
                val count = CardController.getInstance().getUnClickedCount(context)
                CardController.getInstance().mainThread.post { cardListener.onUnClickedCountAvailable(count) }
            }
        })
    }

    fun getNewCardCount(context: Context) {
        // The try only covers scheduling the work. An exception thrown inside doWork happens later
        // on a worker thread and is not caught here.
        try {
            Logger.v("$tag getNewCardCount() : Will get new card count and provide callback.")

            TaskManager.getInstance().execute(object : Work {
                override fun doWork() {
                    val count = CardController.getInstance().getNewCardCount(context)
                    CardController.getInstance().mainThread.post { cardListener.onNewCardCountAvailable(count) }
                }
            })

        } catch (e: Exception) {
            Logger.e("$tag getNewCardCount() : ", e)
        }
    }

    /**
     * Only the repository delete is queued. The dismissal event and the onCardDelete callback are
     * issued right away, so the listener can run before the card leaves storage.
     */
    fun deleteCard(context: Context, card: Card) {

        try {
            TaskManager.getInstance().execute(object : Work {
                override fun doWork() {
                    Injection.getRepository(context).deleteCard(card.cardId)
                    deletedCards.add(card.cardId)
                }
            })

            trackCardDeleted(context, card)

            CardController.getInstance().mainThread.post { cardListener.onCardDelete(card) }

        } catch (e: Exception) {
            Logger.e("$tag deleteCard() : ", e)
        }
    }

    /**
     * When the category is empty, no work is scheduled and the listener is never called. Otherwise
     * the stored rows are parsed into cards by CardParser and passed to onCardAvailable with the
     * requested category.
     */
    fun getCardForCategory(context: Context, category: String) {
        if (MoEUtils.isEmptyString(category)) {
            return
        }
        TaskManager.getInstance().execute(object : Work {
            override fun doWork() {
                val cards = CardParser().cardTemplateFromMeta(Injection.getRepository(context).cardsByCategory(category))
                CardController.getInstance().mainThread.post { cardListener.onCardAvailable(cards, category) }
            }
        })

    }

    private fun trackCardImpression(context: Context, card: Card) {
        val properties = Properties()
        addMetaToEventProperties(card, properties)
        // Impressions are flagged non-interactive, while clicks and dismissals are not.
        properties.setNonInteractive()
        MoEHelper.getInstance(context).trackEvent(MoEConstants.MOE_CARD_IMPRESSION, properties)
    }

    private fun trackCardDeleted(context: Context, card: Card) {
        val properties = Properties()
        addMetaToEventProperties(card, properties)
        MoEHelper.getInstance(context).trackEvent(MoEConstants.MOE_CARD_DISMISSED, properties)
    }

    fun trackCardClicked(context: Context, card: Card, widgetId: Int) {
        try {
            val properties = Properties()
            addMetaToEventProperties(card, properties)
            // A widgetId of -1 means no widget, so the attribute is left out.
            if (widgetId != -1) {
                properties.addAttribute(WIDGET_ID, widgetId)
            }
            MoEHelper.getInstance(context).trackEvent(MoEConstants.MOE_CARD_CLICKED, properties)
            // The card is marked clicked and unpinned in memory after the event is tracked.
            // UpdateStateTask then persists that change.
            card.getMetaData().getCampaignState().setClicked(true)
            card.getMetaData().setPinned(false)

            TaskManager.getInstance().submit(UpdateStateTask(context, card))

        } catch (e: Exception) {
            Logger.e("$tag trackCardClicked() : ", e)

        }
    }

    private fun addMetaToEventProperties(card: Card, properties: Properties) {
        properties.addAttribute(CATEGORY, card.getCategory())
        // Every entry of the card's metadata map becomes an event attribute next to the category,
        // with its key cast to String.
        for ((key, value) in card.getMetaData().getMetaData()) {
            properties.addAttribute(key as String, value)
        }
    }

    fun trackInboxOpen(context: Context) {
        MoEHelper.getInstance(context).trackEvent(MoEConstants.MOE_INBOX_OPEN, Properties())
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    fun trackCardDelivered(context: Context) {
        try {
            val task = object : ITask {
                override fun getTaskTag() = "CARD_DELIVERY_TASK"

                // The delivery task reports itself synchronous to TaskManager and always returns a
                // successful TaskResult once CardController has run.
                override fun isSynchronous() = true

                override fun execute(): TaskResult {
                    CardController.getInstance().trackCardDelivered(context)
                    return TaskResult(true, null)
                }

            }
            TaskManager.getInstance().submit(task)
        } catch (e: Exception) {
            Logger.e("$tag trackCardDelivered() : ", e)
        }
    }

    fun setCardAdapter(cardAdapter: CardAdapter) {
        this.cardAdapter = cardAdapter
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    fun getCardAdapter(activity: Activity): CardAdapter {
        return cardAdapter ?: DefaultCardAdapter(activity)
    }

    fun onCardShown(context: Context, card: Card) {
        try {
            Logger.v("$tag onCardShown() : Will update card shown if required. ${card.cardId}")

            // One impression per card per inbox visit. For example, reopening the inbox after
            // onInboxGoingToBackground counts the card again, but scrolling it back into view
            // within one visit does not.
            if (hasShownCardInSession(card.cardId)) {
                return
            }

            Logger.v("$tag onCardShown() : Will update card shown. ${card.cardId}")
            // Both counters rise by one, so local 2 and total 5 become 3 and 6.
            card.getMetaData().getCampaignState().setLocalShowCount(
                    card.getMetaData().getCampaignState().getLocalShowCount() + 1L
            )
            card.getMetaData().getCampaignState().setTotalShowCount(
                    card.getMetaData().getCampaignState().getTotalShowCount() + 1L
            )
            // A first-seen value of -1 marks a card never seen before, so first-seen and expiry
            // are set only on its first impression.
            if (card.getMetaData().getCampaignState().getFirstSeen() == -1L) {
                updateFirstSeen(card, context)
            }

            inboxSessionCards.add(card.cardId)
            appSessionCards.add(card.cardId)

            TaskManager.getInstance().submit(UpdateStateTask(context, card))
            trackCardImpression(context, card)
        } catch (e: Exception) {
            Logger.e("$tag onCardShown() : ", e)
        }
    }

    private fun updateFirstSeen(card: Card, context: Context) {
        // When expireAfterSeen is not -1, the deletion time is first seen plus that offset. For
        // example, 1000 plus 3600 gives 4600.
        card.getMetaData().getCampaignState().setFirstSeen(MoEUtils.currentSeconds())
        if (card.getMetaData().getDisplayControl().getExpireAfterSeen() != -1L) {
            card.getMetaData().setDeletionTime(card.getMetaData().getCampaignState().getFirstSeen() +
                    card.getMetaData().getDisplayControl().getExpireAfterSeen())
        }
    }

    private fun hasShownCardInSession(cardId: String): Boolean {
        return inboxSessionCards.contains(cardId)
    }

    fun onInboxGoingToBackground(context: Context) {

        Logger.v("$tag onInboxGoingToBackground() : Clearing cards for session.")

        // Only the inbox set is cleared; appSessionCards keeps its ids.
        inboxSessionCards.clear()
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    fun clearAppSessionCards() {
        appSessionCards.clear()
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    fun onNewCardsAvailable(newCards: List<CardModel>) {
        try {
            for (card in newCards) {
                appSessionCards.add(card.cardId)
            }
        } catch (e: Exception) {
            Logger.e("$tag onNewCardsAvailable() : ", e)
        }
    }

    /**
     * Runs on the calling thread. When the show-all tab is enabled, CATEGORY_ALL is inserted at
     * the front of the list the repository returned; otherwise that list is returned unchanged.
     */
    fun getCardCategories(context: Context): LinkedList<String> {
        val categoryNames = Injection.getRepository(context).getCategories()
        val shouldShowAllTab = Injection.getRepository(context).isShowAllTabEnabled()
        if (!shouldShowAllTab) {
            return categoryNames
        }
        categoryNames.addFirst(CATEGORY_ALL)
        return categoryNames
    }

}
