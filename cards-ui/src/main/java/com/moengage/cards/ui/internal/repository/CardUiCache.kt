/*
 * Holds the app-supplied card adapter and click listener for one instance; the adapter can only be
 * set to a non-null value, while the click listener can be set back to null.
 */
package com.moengage.cards.ui.internal.repository

import com.moengage.cards.ui.adapter.CardAdapter
import com.moengage.cards.ui.listener.OnCardClickListener

/**
 * The app's adapter and click listener for one SDK instance.
 */
internal class CardUiCache {

    var adapter: CardAdapter? = null
        private set

    var clickListener: OnCardClickListener? = null
        private set

    fun setAdapter(cardAdapter: CardAdapter) {
        adapter = cardAdapter
    }

    fun setClickListener(listener: OnCardClickListener?) {
        clickListener = listener
    }
}
