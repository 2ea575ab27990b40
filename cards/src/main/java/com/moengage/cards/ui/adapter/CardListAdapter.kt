/*
 * Bridges a RecyclerView to a pluggable CardAdapter. This class owns the card list and the item
 * count, and forwards view creation, view typing and binding to the CardAdapter along with the
 * Card at each position. Every bind also reports the card as shown, and deleteItem removes a card
 * both from the list and through MoECardHelper.
 */
package com.moengage.cards.ui.adapter

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.moengage.cards.MoECardHelper
import com.moengage.cards.model.Card

class CardListAdapter(private val context: Context, private val cardAdapter: CardAdapter) : RecyclerView.Adapter<ViewHolder>() {

    private var cardList: MutableList<Card> = ArrayList()


    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        return cardAdapter.onCreateViewHolder(viewGroup, viewType)
    }

    override fun getItemCount(): Int {
        return cardList.size
    }

    override fun getItemViewType(position: Int): Int {
        val card = cardList[position]
        return cardAdapter.getItemViewType(position, card)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val cardTemplate = cardList[position]
        cardAdapter.onBindViewHolder(viewHolder, position, cardTemplate, this)
        // Runs on every bind, so a card that scrolls off and back is reported as shown again.
        MoECardHelper.getInstance().onCardShown(context, cardTemplate)
    }

    fun deleteItem(position: Int, card: Card) {
        cardList.removeAt(position)
        notifyItemRemoved(position)
        notifyItemRangeChanged(position, cardList.size)
        MoECardHelper.getInstance().deleteCard(context, card)
    }

    fun setCardList(cardList: MutableList<Card>) {
        // Keeps the caller's list object itself, so removals in deleteItem also change that list.
        this.cardList = cardList
        notifyDataSetChanged()
    }
}
