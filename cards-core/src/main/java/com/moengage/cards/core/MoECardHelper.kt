/*
 * Sends each public cards call to an SDK instance, then to the shared CardHelperInternal or to the
 * per-instance controller or repository from CardInstanceProvider. Every method first resolves the
 * instance through instanceFor. When that fails, the method stops after the log: void calls do
 * nothing, getCardsForCategory returns null, getCardCategories returns an empty list and
 * isAllCategoryEnabled returns false. The card events shown, clicked and deleted always use the
 * default instance. A refresh wraps the caller's RefreshCompleteListener in a
 * SyncCompleteListener, keeps it in pendingRefreshListeners until the sync calls back, then hands
 * the caller a RefreshData.
 */
package com.moengage.cards.core

import android.content.Context
import com.moengage.cards.core.internal.CardHelperInternal
import com.moengage.cards.core.internal.CardInstanceProvider
import com.moengage.cards.core.listener.CardAvailableListener
import com.moengage.cards.core.listener.NewCardCountAvailableListener
import com.moengage.cards.core.listener.RefreshCompleteListener
import com.moengage.cards.core.listener.SyncCompleteListener
import com.moengage.cards.core.listener.UnClickedCountListener
import com.moengage.cards.core.model.Card
import com.moengage.cards.core.model.CardData
import com.moengage.cards.core.model.RefreshData
import com.moengage.cards.core.model.SyncCompleteData
import com.moengage.core.LogLevel
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import java.util.Collections

/**
 * Public entry points of the cards module. Calls with an app id act on that SDK instance, the
 * others on the default instance; when there is no such instance the call is logged and dropped.
 */
object MoECardHelper {

    /**
     * Prefix for the log messages built inline below; the shared message objects build the same
     * prefix themselves.
     */
    private const val tag = MoECardsCoreConstants.MODULE_TAG + "MoECardHelper"

    /**
     * One helper serves every instance, so each call passes the SdkInstance it must act on.
     */
    private val cardHelperInternal = CardHelperInternal()

    /**
     * Refresh listeners are held here until they are called, as the sync holds them weakly.
     */
    private val pendingRefreshListeners = Collections.synchronizedSet(mutableSetOf<SyncCompleteListener>())

    /**
     * A null appId selects the default instance; any other value looks up the instance registered
     * for that id. The message is passed as a function, and every caller stops with an Elvis
     * return when this gives null.
     */
    private fun instanceFor(appId: String?, notFound: () -> String): SdkInstance? {
        val sdkInstance =
            if (appId == null) SdkInstanceManager.getDefaultInstance() else SdkInstanceManager.getInstanceForAppId(appId)
        if (sdkInstance == null) Logger.print(LogLevel.ERROR, message = notFound)
        return sdkInstance
    }

    /**
     * Syncs the cards as an inbox open, then gives every active card to the listener.
     */
    fun fetchCards(context: Context, appId: String, listener: CardAvailableListener) {
        // fetchCards goes to the per-instance controller, not to cardHelperInternal like the
        // category and count calls.
        val sdkInstance = instanceFor(appId, FetchCardsInstanceNotFound) ?: return
        CardInstanceProvider.getControllerForInstance(sdkInstance).fetchCards(context, listener)
    }

    /**
     * Same as the overload above, but on the default instance.
     */
    fun fetchCards(context: Context, listener: CardAvailableListener) {
        val sdkInstance = instanceFor(null, FetchCardsInstanceNotFound) ?: return
        CardInstanceProvider.getControllerForInstance(sdkInstance).fetchCards(context, listener)
    }

    /**
     * A null result means either no instance or nothing returned by the helper; the caller cannot
     * tell which.
     */
    fun getCardsForCategory(context: Context, category: String, appId: String): CardData? {
        // A lambda built here in place of a shared message object; it is only logged, so the
        // behaviour is the same.
        val sdkInstance = instanceFor(appId) { "$tag getCardsForCategory() : Instance not found" } ?: return null
        return cardHelperInternal.getCardForCategory(context, sdkInstance, category)
    }

    fun getCardsForCategoryAsync(context: Context, category: String, appId: String, listener: CardAvailableListener) {
        val sdkInstance = instanceFor(appId, CardsForCategoryAsyncInstanceNotFound) ?: return
        cardHelperInternal.getCardForCategoryAsync(context, sdkInstance, category, listener)
    }

    fun getCardsForCategoryAsync(context: Context, category: String, listener: CardAvailableListener) {
        val sdkInstance = instanceFor(null, CardsForCategoryAsyncInstanceNotFound) ?: return
        cardHelperInternal.getCardForCategoryAsync(context, sdkInstance, category, listener)
    }

    fun getNewCardCountAsync(context: Context, appId: String, listener: NewCardCountAvailableListener) {
        val sdkInstance = instanceFor(appId, NewCardCountAsyncInstanceNotFound) ?: return
        cardHelperInternal.getNewCardCountAsync(context, sdkInstance, listener)
    }

    fun getNewCardCountAsync(context: Context, listener: NewCardCountAvailableListener) {
        val sdkInstance = instanceFor(null, NewCardCountAsyncInstanceNotFound) ?: return
        cardHelperInternal.getNewCardCountAsync(context, sdkInstance, listener)
    }

    fun getUnClickedCardCountAsync(context: Context, appId: String, listener: UnClickedCountListener) {
        val sdkInstance = instanceFor(appId, UnClickedCardCountAsyncInstanceNotFound) ?: return
        cardHelperInternal.getUnClickedCardCountAsync(context, sdkInstance, listener)
    }

    fun getUnClickedCardCountAsync(context: Context, listener: UnClickedCountListener) {
        val sdkInstance = instanceFor(null, UnClickedCardCountAsyncInstanceNotFound) ?: return
        cardHelperInternal.getUnClickedCardCountAsync(context, sdkInstance, listener)
    }

    /**
     * Categories from the last sync, without the "All" tab; see [isAllCategoryEnabled].
     */
    fun getCardCategories(context: Context, appId: String): List<String> {
        // An empty list here also means no instance was found, so it looks the same as having no
        // categories.
        val sdkInstance = instanceFor(appId) { "$tag getCardCategories() : Instance not found" } ?: return emptyList()
        return cardHelperInternal.getCardCategories(context, sdkInstance)
    }

    fun isAllCategoryEnabled(context: Context, appId: String): Boolean {
        // Read from the instance's stored show-all-tab state, not from the card list; false when
        // no instance exists.
        val sdkInstance = instanceFor(appId) { "$tag isAllCategoryEnabled() : Instance not found" } ?: return false
        return CardInstanceProvider.getRepositoryForInstance(context, sdkInstance).isShowAllTabEnabled()
    }

    fun cardShown(context: Context, card: Card) {
        // Always the default instance, because this call takes no appId.
        val sdkInstance = instanceFor(null) { "$tag cardShown() : Instance not found" } ?: return
        cardHelperInternal.cardShown(context, sdkInstance, card)
    }

    fun cardClicked(context: Context, card: Card, widgetId: Int) {
        val sdkInstance = instanceFor(null) { "$tag cardClicked() : Instance not found" } ?: return
        cardHelperInternal.trackCardClicked(context, sdkInstance, card, widgetId)
    }

    fun deleteCard(context: Context, card: Card) {
        val sdkInstance = instanceFor(null) { "$tag deleteCard() : Instance not found" } ?: return
        // The helper deletes a list, so the single card is wrapped in one.
        cardHelperInternal.deleteCard(context, sdkInstance, listOf(card))
    }

    /**
     * The card section is shown: tracks the inbox open and delivery, and syncs as an inbox open.
     */
    fun onCardSectionLoaded(context: Context, appId: String, listener: SyncCompleteListener) {
        val sdkInstance = instanceFor(appId, CardSectionLoadedInstanceNotFound) ?: return
        cardHelperInternal.onCardSectionLoaded(context, sdkInstance, listener)
    }

    fun onCardSectionLoaded(context: Context, listener: SyncCompleteListener) {
        val sdkInstance = instanceFor(null, CardSectionLoadedInstanceNotFound) ?: return
        cardHelperInternal.onCardSectionLoaded(context, sdkInstance, listener)
    }

    fun onCardSectionUnloaded(context: Context, appId: String) {
        val sdkInstance = instanceFor(appId) { "$tag onCardSectionUnloaded() : Instance not found" } ?: return
        // The context is not passed on; only the instance reaches the helper.
        cardHelperInternal.onCardSectionUnloaded(sdkInstance)
    }

    fun refreshCards(context: Context, appId: String, listener: RefreshCompleteListener) {
        val sdkInstance = instanceFor(appId, RefreshCardsInstanceNotFound) ?: return
        // Both public overloads share the private overload below once the instance is known.
        refreshCards(context, sdkInstance, listener)
    }

    fun refreshCards(context: Context, listener: RefreshCompleteListener) {
        val sdkInstance = instanceFor(null, RefreshCardsInstanceNotFound) ?: return
        refreshCards(context, sdkInstance, listener)
    }

    /**
     * The wrapper is the only object that links the sync result back to the caller's listener.
     */
    private fun refreshCards(context: Context, sdkInstance: SdkInstance, listener: RefreshCompleteListener) {
        val syncCompleteListener = object : SyncCompleteListener {
            override fun onSyncComplete(data: SyncCompleteData?) {
                // Removing itself before calling the caller means the set does not grow with each
                // refresh, even if the caller's listener throws.
                pendingRefreshListeners.remove(this)
                // Null sync data becomes a null RefreshData. Otherwise only accountMeta and
                // hasUpdates are copied over.
                listener.onRefreshComplete(data?.let { RefreshData(it.accountMeta, it.hasUpdates) })
            }
        }
        // Added before the refresh starts, so a callback that arrives at once still finds and
        // removes it.
        pendingRefreshListeners.add(syncCompleteListener)
        cardHelperInternal.refreshCards(context, sdkInstance, syncCompleteListener)
    }
}
