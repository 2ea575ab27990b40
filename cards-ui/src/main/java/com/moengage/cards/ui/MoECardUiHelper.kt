package com.moengage.cards.ui

import com.moengage.cards.ui.adapter.CardAdapter
import com.moengage.cards.ui.internal.CardUiInstanceProvider
import com.moengage.cards.ui.listener.OnCardClickListener
import com.moengage.core.internal.SdkInstanceManager

object MoECardUiHelper {

    /**
     * Sets the [CardAdapter] for the default SDK instance.
     * @param cardAdapter The adapter used for the cards
     */
    fun setAdapter(cardAdapter: CardAdapter) {
        // If no default SDK instance exists the adapter is silently dropped.
        val instance = SdkInstanceManager.getDefaultInstance() ?: return
        CardUiInstanceProvider.getCacheForInstance(instance)
            .setAdapter(cardAdapter)
    }

    /**
     * Sets the [CardAdapter] for the SDK instance with [appId].
     * @param cardAdapter The adapter used for the cards
     * @param appId SDK instance appId
     */
    fun setAdapter(cardAdapter: CardAdapter, appId: String) {
        // An unknown appId returns without error and sets nothing.
        val instance = SdkInstanceManager.getInstanceForAppId(appId) ?: return
        CardUiInstanceProvider.getCacheForInstance(instance)
            .setAdapter(cardAdapter)
    }

    /**
     * Sets the card click listener for the default SDK instance.
     * @param cardClickListener The card click listener
     */
    fun setClickListener(cardClickListener: OnCardClickListener?) {
        // With no default instance the listener is not stored.
        val instance = SdkInstanceManager.getDefaultInstance() ?: return
        CardUiInstanceProvider.getCacheForInstance(instance)
            .setClickListener(cardClickListener)
    }

    /**
     * Sets the card click listener for the specific instance
     * @param cardClickListener The card click listener
     * @param appId SDK instance appId
     */
    fun setClickListener(appId: String, cardClickListener: OnCardClickListener?) {
        // An unknown appId leaves any existing listener unchanged.
        val instance = SdkInstanceManager.getInstanceForAppId(appId) ?: return
        CardUiInstanceProvider.getCacheForInstance(instance)
            .setClickListener(cardClickListener)
    }

}
