/*
 * Coordinates card work for one SdkInstance, turning app lifecycle hooks, card actions and fetch
 * requests into calls on shared helpers. Most methods wrap the work in a Job named by a
 * MoECardsCoreConstants task and hand it to sdkInstance.taskHandler. The job then calls a fresh
 * CardsBL, the instance repository from CardInstanceProvider, or the CardSyncManager this
 * controller keeps. fetchCards syncs, reads active cards and posts them to the main thread, all
 * from one job. initialise registers the user state observer, and the controller creates that
 * observer at most once.
 */
package com.moengage.cards.core.internal

import android.content.Context
import androidx.annotation.WorkerThread
import com.moengage.cards.core.MoECardsCoreConstants
import com.moengage.cards.core.internal.observers.CardUserStateObserver
import com.moengage.cards.core.internal.repository.CardParser
import com.moengage.cards.core.internal.repository.CardsBL
import com.moengage.cards.core.internal.repository.Evaluator
import com.moengage.cards.core.listener.CardAvailableListener
import com.moengage.cards.core.listener.SyncCompleteListener
import com.moengage.cards.core.model.Card
import com.moengage.cards.core.model.CardData
import com.moengage.cards.core.model.enums.SyncType
import com.moengage.core.LogLevel
import com.moengage.core.internal.executor.Job
import com.moengage.core.internal.global.GlobalResources
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.Notifier
import com.moengage.core.internal.notifier.state.UserStateData
import com.moengage.core.internal.utils.CoreUtils
import com.moengage.core.internal.utils.currentSeconds
import java.lang.ref.WeakReference

class CardController(private val sdkInstance: SdkInstance) {

    /**
     * Prefix for every log message from this controller.
     */
    private val tag = MoECardsCoreConstants.MODULE_TAG + "CardController"

    /**
     * Kept for the controller's lifetime and shared by syncCards and fetchCards.
     */
    private val cardSyncManager = CardSyncManager(sdkInstance)

    /**
     * Set only inside initialise, where the isInitialized check stops a second call from creating
     * or registering another observer.
     */
    private lateinit var userStateObserver: CardUserStateObserver

    /**
     * On app open checks for campaign sync.
     * Performs sync is required.
     */
    fun onAppOpen(context: Context) {
        sdkInstance.logger.log { "$tag onAppOpen() : " }
        // Passes on the sync listener stored in this instance's cache, so whoever registered it
        // there is told about the app open sync.
        syncCards(
            context, SyncType.APP_OPEN, CardInstanceProvider.getCacheForInstance(sdkInstance)
                .syncCompleteListener
        )
    }

    /**
     * Tracks the Card delivery event when it is delivered.
     */
    @WorkerThread
    fun trackCardDelivered(context: Context) {
        // The CardsBL is created inside the job, so delivery tracking happens when the task
        // handler runs the job.
        sdkInstance.taskHandler.submit(
            Job(MoECardsCoreConstants.CARD_DELIVERY_TASK, true, {
                CardsBL(sdkInstance).trackCardDelivered(context)
            })
        )
    }

    /**
     * Syncs deleted cards and, if required by the sync interval, card stats.
     */
    fun onAppBackground(context: Context) {
        // Any failure while getting the repository or queuing the jobs is logged here and not
        // rethrown.
        try {
            val repository = CardInstanceProvider.getRepositoryForInstance(context, sdkInstance)

            // Check SDK state
            if (!repository.isSdkEnabled()) {
                sdkInstance.logger.log { "$tag onAppBackground() : SDK disabled." }
                return
            }

            // Sync Deleted Cards
            sdkInstance.taskHandler.execute(
                Job(MoECardsCoreConstants.SYNC_DELETED_CARDS_TASK, true, {
                    repository.persistAndSyncDeletedCards()
                })
            )

            // Sync Stats
            sdkInstance.taskHandler.execute(
                Job(MoECardsCoreConstants.SYNC_STATS_TASK, true, {
                    syncStatsIfRequired(context)
                }
            ))
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag onAppBackground() : " }
        }
    }

    /**
     * Requests a card sync of the given type.
     */
    internal fun syncCards(
        context: Context,
        syncType: SyncType,
        listener: SyncCompleteListener? = null,
        data: UserStateData? = null
    ) {
        sdkInstance.logger.log {
            "$tag syncCards() : Will attempt to sync cards, sync type: $syncType"
        }
        // Wrapping the listener in a WeakReference keeps the sync manager from holding it alive,
        // and a null listener becomes a reference that yields null.
        cardSyncManager.syncCards(context, syncType, data, WeakReference(listener))
    }

    /**
     * Attempts to sync card stats if required.
     */
    private fun syncStatsIfRequired(context: Context) {
        try {
            val repository = CardInstanceProvider.getRepositoryForInstance(context, sdkInstance)
            val evaluator =
                Evaluator(logger = sdkInstance.logger)
            // The decision takes the last stats sync time, the userActivity part of the sync
            // interval and the current time in seconds, and when it is false nothing is sent.
            if (!evaluator.isStatSyncRequired(
                    lastSyncTime = repository.getLastStatsSyncTime(),
                    syncInterval = repository.getSyncInterval().userActivity,
                    currentTime = currentSeconds()
                )
            ) {
                sdkInstance.logger.log { "$tag syncStatsIfRequired() : Will not sync stats now" }
                return
            }
            repository.persistAndSyncCardStats()
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag syncStatsIfRequired() : " }
        }
    }

    /**
     * Updates the card state in the background.
     */
    internal fun updateCardState(context: Context, card: Card) {
        sdkInstance.taskHandler.execute(
            Job(MoECardsCoreConstants.UPDATE_CAMPAIGN_STATE_TASK, false, {
                CardsBL(sdkInstance).updateCardState(context, card)
            })
        )
    }

    /**
     * Update Card Shown Details.
     */
    internal fun onCardShown(context: Context, card: Card) {
        // Shown details are recorded by a fresh CardsBL when the task handler runs the queued job.
        sdkInstance.taskHandler.submit(
            Job(
                MoECardsCoreConstants.CARDS_SHOWN_TASK, false, {
                    CardsBL(sdkInstance).onCardShown(context, card)
                })
        )
    }

    /**
     * Sync the Data to Server.
     */
    internal fun syncData(context: Context) {
        // Runs on the caller's thread, unlike the job based methods above.
        CardsBL(sdkInstance).syncData(context)
    }

    internal fun clearData(context: Context) {
        CardsBL(sdkInstance).clearData(context)
    }

    fun fetchCards(context: Context, listener: CardAvailableListener) {
        sdkInstance.taskHandler.execute(
            Job(MoECardsCoreConstants.FETCH_CARDS_JOB, true, {

                // The INBOX_OPEN sync, with no user state data, is called before the cards are
                // read, so the listener gets what the repository holds after that call returns.
                cardSyncManager.fetchUserIdentitiesAndSyncCards(
                    context,
                    SyncType.INBOX_OPEN,
                    null
                )
                val cards = getAllActiveCards(context)

                // The listener is called on the main thread with this instance's account meta and
                // the cards, even when the list is empty.
                GlobalResources.mainThread.post {
                    listener.onCardAvailable(CardData(CoreUtils.accountMetaForInstance(sdkInstance), cards))
                }
            })
        )
    }

    /**
     * Reads active card metadata from the repository and parses it into Card objects. Any
     * exception is logged and gives an empty list, so callers cannot tell a failure from having no
     * active cards.
     */
    fun getAllActiveCards(context: Context): List<Card> {
        try {
            val cardParser = CardParser(sdkInstance.logger)
            val repository = CardInstanceProvider.getRepositoryForInstance(context, sdkInstance)
            val cardMeta = repository.getActiveCards()
            return cardParser.cardTemplateFromMeta(cardMeta)
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag getAllActiveCards(): " }
        }
        return listOf()
    }

    fun syncAndResetData(context: Context) {
        // Data is synced before it is cleared, both on the caller's thread, one after the other.
        syncData(context)
        clearData(context)
    }

    @WorkerThread
    fun onLogout(context: Context) {
        // Runs directly on the caller's thread, which the annotation expects to be a worker
        // thread.
        CardsBL(sdkInstance).onLogout(context)
    }

    fun initialise(context: Context) {
        // Locks on the controller so two concurrent calls cannot both find the observer
        // uninitialised and register it twice.
        synchronized(this) {
            sdkInstance.logger.log { "$tag initialise() : Initialising Controller for instance" }
            if (!::userStateObserver.isInitialized) {
                userStateObserver = CardUserStateObserver(context, sdkInstance)
                // The observer is added to Notifier for this instance only on the first call, and
                // later calls only log.
                Notifier.addUserStateObserver(sdkInstance, userStateObserver)
            }
        }
    }
}
