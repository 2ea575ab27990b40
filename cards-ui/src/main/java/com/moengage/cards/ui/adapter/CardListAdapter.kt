/*
 * Feeds a list of cards to a RecyclerView and hands view creation, view types and binding to a
 * CardAdapter. The adapter passes itself to the binder so it can reach the accessibility data and
 * deletion. Each bind reports the card as shown, and a deletion updates both the visible list and
 * the stored cards.
 */
package com.moengage.cards.ui.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.moengage.campaigns.core.model.AccessibilityData
import com.moengage.cards.core.MoECardHelper
import com.moengage.cards.core.model.Card
import com.moengage.cards.core.model.enums.CardStaticImageType

class CardListAdapter(private val context: Context, private val cardAdapter: CardAdapter) :
    RecyclerView.Adapter<ViewHolder>() {

    private var cardList: List<Card> = ArrayList()

    internal var staticImageAccessibilityData: Map<CardStaticImageType, AccessibilityData> =
        mapOf()

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        return cardAdapter.onCreateViewHolder(viewGroup, viewType)
    }

    override fun getItemCount(): Int {
        return cardList.size
    }

    override fun getItemViewType(position: Int): Int {
        return cardAdapter.getItemViewType(position, cardList[position])
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val cardTemplate = cardList[position]
        cardAdapter.onBindViewHolder(viewHolder, position, cardTemplate, this)
        // Runs on every bind, so a card that scrolls back into view is reported as shown again.
        MoECardHelper.cardShown(context, cardTemplate)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setCardList(
        cardList: List<Card>,
        staticImagesAccessibilityData: Map<CardStaticImageType, AccessibilityData>
    ) {
        this.cardList = cardList
        this.staticImageAccessibilityData = staticImagesAccessibilityData
        // The whole list and the accessibility map change together, so a full refresh is used
        // rather than per-item change events.
        notifyDataSetChanged()
    }

    fun deleteItem(position: Int, card: Card) {
        (cardList as MutableList).removeAt(position)
        notifyItemRemoved(position)
        // Rebinds from the removed position onward so the remaining holders get their new
        // positions before the card is deleted from storage.
        notifyItemRangeChanged(position, cardList.size)
        MoECardHelper.deleteCard(context, card)
    }
}
