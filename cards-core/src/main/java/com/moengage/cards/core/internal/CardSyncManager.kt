/*
 * Coordinates card syncs for one SDK instance, running each on the instance's task handler and
 * letting one run at a time through the isSyncInProgress flag. A sync fetches cards through the
 * repository, notifies an optional listener on the main thread, then calls triggerPendingSync,
 * which starts the next queued immediate sync or clears the flag. Immediate syncs carrying user
 * state are skipped when their uid and identities match those recorded by the last
 * fetchUserIdentitiesAndSyncCards run, and are queued when another sync is running. Changes to the
 * flag and the queue happen under a lock on the class object.
 */
package com.moengage.cards.core.internal

import android.content.Context
import com.moengage.cards.core.MoECardsCoreConstants
import com.moengage.cards.core.listener.SyncCompleteListener
import com.moengage.cards.core.model.SyncCompleteData
import com.moengage.cards.core.model.enums.SyncType
import com.moengage.core.LogLevel
import com.moengage.core.internal.CoreInternalHelper
import com.moengage.core.internal.data.getIdentityJson
import com.moengage.core.internal.data.mapUserIdentifiersJson
import com.moengage.core.internal.exception.NetworkRequestDisabledException
import com.moengage.core.internal.executor.Job
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.state.UserStateData
import com.moengage.core.internal.utils.CoreUtils
import kotlinx.serialization.json.JsonObject
import java.lang.ref.WeakReference

internal class CardSyncManager(internal val sdkInstance: SdkInstance) {

    private val tag = "CardsCore_2.4.0_CardSyncManager"

    /**
     * Last uid recorded by fetchUserIdentitiesAndSyncCards; shouldTriggerImmediateSync compares
     * the incoming user state against this and the identity map below.
     */
    private var previouslySyncedUID: String? = null

    /**
     * Starts as an empty map rather than null, so an incoming null identities value counts as a
     * change before any identity fetch has run.
     */
    private var previouslySyncedUserIdentity: Map<String, String>? = mapOf()

    /**
     * Set before a sync job is scheduled and cleared only in triggerPendingSync once the queue is
     * empty, so it stays true across a chain of queued syncs.
     */
    private var isSyncInProgress = false

    // Immediate syncs requested while another sync is running, processed in order once it completes.
    private val pendingImmediateSyncs = mutableListOf<Pair<UserStateData, WeakReference<SyncCompleteListener>?>>()

    /**
     * Decides whether to queue, skip or schedule a sync. Only IMMEDIATE with non-null user state
     * goes through the queue and the change check. Every other call, including IMMEDIATE without
     * user state, sets the flag and schedules a sync that reads identities from core, even while
     * another sync is running.
     */
    fun syncCards(
        context: Context,
        syncType: SyncType,
        userStateData: UserStateData? = null,
        listener: WeakReference<SyncCompleteListener>? = null,
    ) {
        sdkInstance.logger.log { "$tag syncCards(): syncType: $syncType, userStateData: $userStateData" }
        // The lock is the class object, so it is shared by every CardSyncManager and not only this
        // instance; triggerPendingSync takes the same lock.
        synchronized(CardSyncManager::class.java) {
            if (syncType == SyncType.IMMEDIATE && userStateData != null) {
                if (isSyncInProgress) {
                    sdkInstance.logger.log(LogLevel.DEBUG) {
                        "$tag syncCards(): Sync already in progress, adding to pendingImmediateSyncs"
                    }
                    pendingImmediateSyncs.add(Pair(userStateData, listener))
                    sdkInstance.logger.log(LogLevel.DEBUG) {
                        "$tag syncCards(): pendingImmediateSyncs: ${pendingImmediateSyncs.size}"
                    }
                    return
                }
                if (!shouldTriggerImmediateSync(userStateData)) {
                    sdkInstance.logger.log(LogLevel.DEBUG) {
                        "$tag syncCards(): user identifiers are unchanged, cancelling sync with $syncType"
                    }
                    // The skipped request still schedules triggerPendingSync, which resets the
                    // flag or starts a queued sync.
                    sdkInstance.taskHandler.execute(Job(MoECardsCoreConstants.SYNC_CARDS_TASK, true) {
                        triggerPendingSync(context)
                    })
                    return
                }
                sdkInstance.logger.log(LogLevel.DEBUG) {
                    "$tag syncCards(): triggering cards sync"
                }
                // The flag is set under the lock before scheduling, so a second immediate request
                // that arrives before this job starts is queued rather than run alongside it.
                isSyncInProgress = true
                sdkInstance.taskHandler.execute(Job(MoECardsCoreConstants.SYNC_CARDS_TASK, true) {
                    // Identifiers come from the incoming user state; previouslySyncedUID and
                    // previouslySyncedUserIdentity are left unchanged on this path.
                    syncCards(
                        context,
                        syncType,
                        listener,
                        userStateData.mapUserIdentifiersJson()
                    )
                })
            } else {
                isSyncInProgress = true
                sdkInstance.taskHandler.execute(Job(MoECardsCoreConstants.SYNC_CARDS_TASK, true) {
                    fetchUserIdentitiesAndSyncCards(context, syncType, listener)
                })
            }
        }
    }

    /**
     * Runs on the task handler after a sync finishes. It starts the oldest queued sync, or clears
     * isSyncInProgress once the queue is empty. The queue and the flag are read and written under
     * the same lock as in syncCards.
     */
    private fun triggerPendingSync(context: Context) {
        try {
            sdkInstance.logger.log {
                "$tag triggerPendingSync(): pendingImmediateSyncs: ${pendingImmediateSyncs.size}"
            }
            val pendingSync = synchronized(CardSyncManager::class.java) {
                // The flag is cleared only when nothing is queued. With entries waiting it stays
                // true while the first one is removed and run, so new immediate requests keep
                // queuing.
                if (pendingImmediateSyncs.isEmpty()) isSyncInProgress = false
                pendingImmediateSyncs.removeFirstOrNull()
            }
            // A queued sync calls the private syncCards directly and skips the change check. That
            // call ends in triggerPendingSync again, so the queue drains one entry after another
            // within the same job.
            if (pendingSync != null) {
                // Only immediate syncs are queued, so the queued sync runs as IMMEDIATE; the queue
                // keeps only the user state and the listener.
                syncCards(
                    context,
                    SyncType.IMMEDIATE,
                    pendingSync.second,
                    pendingSync.first.mapUserIdentifiersJson()
                )
            }
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) {
                "$tag triggerPendingSync(): "
            }
        }
    }

    /**
     * Nothing is delivered when no listener was passed or its referent has been collected.
     * Otherwise the callback is posted to the main thread with the account meta, the sync type and
     * the update flag.
     */
    private fun notifySyncComplete(
        listener: WeakReference<SyncCompleteListener>?,
        syncType: SyncType,
        hasNewUpdates: Boolean
    ) {
        sdkInstance.logger.log {
            "$tag notifySyncComplete(): syncType: $syncType, hasNewUpdates:$hasNewUpdates"
        }
        listener?.get()?.let { syncListener ->
            CoreUtils.postOnMainThread {
                syncListener.onSyncComplete(
                    SyncCompleteData(
                        CoreUtils.accountMetaForInstance(sdkInstance),
                        syncType,
                        hasNewUpdates
                    )
                )
            }
        }
    }

    /**
     * Returns whether the repository reported new cards. Any Throwable is caught, logged and
     * turned into false, so callers still notify and continue with the queue. The session flag and
     * the delivered tracking for INBOX_OPEN run only after a successful repository call.
     */
    internal fun fetchCardsFromServer(
        context: Context,
        syncType: SyncType,
        identifiers: JsonObject? = null
    ): Boolean {
        return try {
            val hasUpdates = CardInstanceProvider.getRepositoryForInstance(
                context,
                sdkInstance
            ).syncCards(syncType, identifiers)
            CardInstanceProvider.getCacheForInstance(sdkInstance).hasSyncedCardInSession = true
            if (syncType == SyncType.INBOX_OPEN) {
                CardInstanceProvider.getControllerForInstance(sdkInstance).trackCardDelivered(context)
            }
            hasUpdates
        } catch (t: Throwable) {
            // A disabled account or SDK is logged without the stack trace.
            if (t is NetworkRequestDisabledException) {
                sdkInstance.logger.log(LogLevel.ERROR) {
                    "$tag fetchCardsFromServer() : Account or SDK Disabled."
                }
            } else {
                sdkInstance.logger.log(
                    LogLevel.ERROR,
                    t
                ) { "$tag fetchCardsFromServer() : " }
            }
            false
        }
    }

    /**
     * Example: the recorded uid is "u1" with identities {"email": "a"}. An incoming "u1" with
     * {"email": "b"} returns true and syncs, while identical values return false and the sync is
     * skipped.
     */
    private fun shouldTriggerImmediateSync(userStateData: UserStateData): Boolean {
        sdkInstance.logger.log(LogLevel.DEBUG) { "$tag shouldTriggerImmediateSync(): userStateData: $userStateData" }
        val currentIdentifiers = userStateData.data.getMap("identities")
        val currentUID = userStateData.data.getString("uid")
        sdkInstance.logger.log(LogLevel.DEBUG) {
            "$tag shouldTriggerImmediateSync(): currentIdentifiers: $currentIdentifiers, currentUID: $currentUID"
        }
        return currentUID != previouslySyncedUID || currentIdentifiers != previouslySyncedUserIdentity
    }

    private fun getIdentifiersJson(uid: String?, identity: Map<String, String>?): JsonObject {
        return getIdentityJson(uid, identity, null)
    }

    /**
     * Runs the whole sync on the current task-handler thread: fetch, notify, then
     * triggerPendingSync to clear the flag or start the next queued sync. Because
     * fetchCardsFromServer catches its own errors, a failed fetch still notifies with false and
     * moves the queue on.
     */
    private fun syncCards(
        context: Context,
        syncType: SyncType,
        listener: WeakReference<SyncCompleteListener>?,
        identifiers: JsonObject?
    ) {
        sdkInstance.logger.log {
            "$tag syncCards(): syncType: $syncType, identifiers: $identifiers"
        }
        val hasNewUpdates = fetchCardsFromServer(context, syncType, identifiers)
        notifySyncComplete(listener, syncType, hasNewUpdates)
        triggerPendingSync(context)
    }

    /**
     * Stores the current identity map and uid from core as the last-synced values before syncing,
     * so later immediate requests with the same user state are skipped.
     */
    internal fun fetchUserIdentitiesAndSyncCards(
        context: Context,
        syncType: SyncType,
        listener: WeakReference<SyncCompleteListener>?
    ) {
        sdkInstance.logger.log(LogLevel.DEBUG) {
            "$tag fetchUserIdentitiesAndSyncCards():"
        }
        previouslySyncedUserIdentity =
            CoreInternalHelper.getUserIdentities(context, sdkInstance)
        sdkInstance.logger.log(LogLevel.DEBUG) {
            "$tag fetchUserIdentitiesAndSyncCards(): user identity: $previouslySyncedUserIdentity"
        }
        previouslySyncedUID =
            CoreInternalHelper.getUserUniqueId(context, sdkInstance)
        sdkInstance.logger.log(LogLevel.DEBUG) {
            "$tag fetchUserIdentitiesAndSyncCards(): previouslySyncedUID: $previouslySyncedUID"
        }
        syncCards(context, syncType, listener, getIdentifiersJson(previouslySyncedUID, previouslySyncedUserIdentity))
    }
}
