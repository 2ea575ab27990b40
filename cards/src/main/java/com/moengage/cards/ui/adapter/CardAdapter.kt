package com.moengage.cards.ui.adapter

import android.view.ViewGroup
import androidx.annotation.Keep
import com.moengage.cards.model.Card

/**
 * Card UI contract that CardListAdapter delegates to; each method gets the Card at the adapter
 * position along with the position itself.
 */
@Keep
abstract class CardAdapter {

    /**
     * Called when RecyclerView needs a new ViewHolder of the given type to represent
     * an item.
     */
    abstract fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder

    /**
     * Return the view type of the item at position for the purposes of view recycling.
     */
    abstract fun getItemViewType(position: Int, card: Card): Int

    /**
     * Called by RecyclerView to display the data at the specified position. This method should
     * update the contents of the [ViewHolder.itemView] to reflect the item at the given
     * position.
     */
    abstract fun onBindViewHolder(viewHolder: ViewHolder, position: Int, card: Card, cardListAdapter: CardListAdapter)

}
