package com.moengage.cards.internal

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.annotation.WorkerThread
import com.moe.pushlibrary.MoEHelper
import com.moengage.cards.MoECardHelper
import com.moengage.cards.internal.listener.SyncCompleteListener
import com.moengage.cards.internal.model.CardMeta
import com.moengage.cards.internal.model.SyncType
import com.moengage.cards.internal.repository.CardParser
import com.moengage.cards.internal.repository.Evaluator
import com.moengage.cards.internal.repository.tasks.CardLogoutTask
import com.moengage.cards.internal.repository.tasks.SyncCardsTask
import com.moengage.cards.internal.repository.tasks.SyncDeletedCardsTask
import com.moengage.cards.internal.repository.tasks.SyncStatsTask
import com.moengage.cards.model.Card
import com.moengage.core.MoECallbacks
import com.moengage.core.Properties
import com.moengage.core.internal.MoEConstants
import com.moengage.core.internal.executor.TaskManager
import com.moengage.core.internal.executor.Work
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.utils.MoEUtils
import com.moengage.core.listeners.AppBackgroundListener

/**
 * Singleton class for card related actions.
 * <p>
 * This class will manage cards life-cycle.
 */
class CardController private constructor() : AppBackgroundListener, SyncCompleteListener {

    private val tag = "Cards_2.1.00_CardController"
    private val syncCompleteListeners = ArrayList<SyncCompleteListener>()
    val mainThread: Handler

    init {
        // Listener callbacks are posted through this handler so the client's onSyncComplete always
        // runs on the main thread.
        mainThread = Handler(Looper.getMainLooper())
        MoECallbacks.getInstance().addAppBackgroundListener(this)
        // The controller registers itself so that its own onSyncComplete is reached through the
        // same notification loop as every other listener.
        registerSyncCompleteListener(this)
    }

    companion object {
        private var cardController: CardController? = null
        var hasCardSynced = false
        var isSyncInProgress = false

        /**
         * Returns the singleton instance.
         * If not available, will initialize and return.
         *
         * @return the card controller instance.
         */
        fun getInstance(): CardController {

            // Double-checked locking: the unsynchronised check skips the lock once created, and
            // the second check inside the lock stops two threads that both saw null from each
            // creating an instance.
            if (cardController == null) {

                synchronized(CardController::class.java) {

                    if (cardController == null) {

                        cardController = CardController()
                    }
                }
            }
            return cardController as CardController
        }
    }

    /**
     * Schedules the card logout task.
     *
     * @param context the context, should not be empty.
     */
    fun onLogout(context: Context) {
        TaskManager.getInstance().execute(CardLogoutTask(context))
    }

    /**
     *  On app launch.
     *
     * @param context the context object.
     */
    fun onAppOpen(context: Context) {
        Logger.v("$tag onAppOpen() : ")
        // Only APP_OPEN syncs reach the client's onSyncComplete callback, as filtered in
        // onSyncComplete below.
        TaskManager.getInstance().execute(SyncCardsTask(context, SyncType.APP_OPEN))
    }

    /**
     * Get the un-clicked card count.
     *
     * @param context the context object.
     * @return the unClickedCount of the current application.
     */
    @WorkerThread
    fun getUnClickedCount(context: Context): Long {
        return Injection.getRepository(context).getUnClickedCount()
    }

    /**
     * Get the count of new cards.
     *
     * @param context the context object.
     * @return the newCard count of the current application.
     */
    @WorkerThread
    fun getNewCardCount(context: Context): Long {
        return Injection.getRepository(context).getNewCardCount()
    }

    /**
     * Track the new cards as delivered.
     *
     * @param context the context object.
     */
    @WorkerThread
    fun trackCardDelivered(context: Context) {
        try {
            val repository = Injection.getRepository(context)
            val cardModels: List<Card> = repository.getCards()
            if (cardModels.isEmpty()) {
                return
            }
            val cards: List<CardMeta> = CardParser().cardMetaFromCardModel(cardModels)
            val evaluator = Evaluator()
            val currentTime = MoEUtils.currentMillis()
            for (cardMeta in cards) {
                val isNewCard = cardMeta.isNewCard()
                // Only cards still flagged new and currently showable are reported; a new card
                // that cannot be shown yet keeps its flag and is reconsidered on a later call.
                if (isNewCard && evaluator.canShowCard(cardMeta, currentTime)) {
                    val properties = Properties()
                    properties.addAttribute("moe_card_category", cardMeta.category)
                    val nonInteractiveMetaData = cardMeta.getMetaData()
                    for ((key, value) in nonInteractiveMetaData.entries) {
                        properties.addAttribute(key, value)
                    }
                    // Marked non-interactive so the delivery event is tracked without counting as
                    // user activity.
                    properties.setNonInteractive()
                    val moEHelper = MoEHelper.getInstance(context)
                    moEHelper.trackEvent(MoEConstants.MOE_CARD_DELIVERED, properties)
                    // The new flag is cleared right after the event is tracked, so each card
                    // produces at most one delivered event.
                    repository.updateNewCardState(cardMeta.getCardId(), false)
                }
            }
        } catch (e: Exception) {
            Logger.e("$tag trackCardDelivered() : ", e)
        }
    }

    override fun onSyncComplete(
            syncType: SyncType, hasUpdatedCards: Boolean, affectedCategories: Set<String>) {
        // Syncs of other types are delivered only to the other registered listeners, not to the
        // client callback.
        if (syncType != SyncType.APP_OPEN) {
            return
        }
        mainThread.post { MoECardHelper.getInstance().cardListener.onSyncComplete() }
    }

    fun registerSyncCompleteListener(syncCompleteListener: SyncCompleteListener) {
        syncCompleteListeners.add(syncCompleteListener)
    }

    fun unregisterSyncCompleteListener(syncCompleteListener: SyncCompleteListener) {
        syncCompleteListeners.remove(syncCompleteListener)
    }

    /**
     * Notify all the [.syncCompleteListeners] of sync completion.
     *
     * @param syncType          the sync type of operation.
     * @param hasUpdatedCards  flag to indicate updated cards.
     * @param affectedCategories set of categories in case of category sync.
     */
    fun notifySyncCompleteListener(syncType: SyncType, hasUpdatedCards: Boolean, affectedCategories: Set<String>) {

        // Each listener has its own try, so one that throws does not stop the rest from being
        // notified.
        for (syncCompleteLister in syncCompleteListeners) {

            try {

                syncCompleteLister.onSyncComplete(syncType, hasUpdatedCards, affectedCategories)
            } catch (e: Exception) {

                Logger.e("$tag notifySyncCompleteListener() : ", e)
            }
        }
    }

    override fun onAppBackground(context: Context) {
        try {
            // When the SDK is disabled no background sync of deleted cards or stats is scheduled.
            if (!Injection.getRepository(context).getFeatureStatus().isSdkEnabled()) {
                Logger.v(tag + " onAppBackground() : SDK Disabled.")
                return
            }
            // Both tasks are handed to the TaskManager; this method does not wait for either to
            // finish.
            TaskManager.getInstance().execute(SyncDeletedCardsTask(context))
            TaskManager.getInstance().execute(SyncStatsTask(context))
        } catch (e: Exception) {
            Logger.e("$tag goingToBackground() : ", e)
        }
    }

    /**
     * Sync cards through the repository on a background worker.
     *
     * @param context  the context object.
     * @param syncType the sync type of operation as on APP_OPEN,ON_LOGIN etc...
     */
    internal fun syncCards(context: Context, syncType: SyncType) {
        Logger.v("$tag syncCards() : Will attempt to sync cards. Sync Type: $syncType")
        // The repository sync runs inside a Work item so it stays off the calling thread.
        TaskManager.getInstance().execute(Work {
            Injection.getRepository(context).syncCards(syncType)
        })
    }
}
