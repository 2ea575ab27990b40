/*
 * Abstract hooks for choosing a view type, creating a ViewHolder and binding a Card into it.
 */
package com.moengage.cards.ui.adapter

import android.view.ViewGroup
import androidx.annotation.Keep
import com.moengage.cards.core.model.Card

@Keep
abstract class CardAdapter {

    abstract fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder

    abstract fun onBindViewHolder(
        viewHolder: ViewHolder,
        position: Int,
        card: Card,
        cardListAdapter: CardListAdapter
    )

    /**
     * Receives the Card too, so the view type can depend on card data.
     */
    abstract fun getItemViewType(position: Int, card: Card): Int
}
