/*
 * Maps each card's template type to a view type, inflates the matching layout and holder, and
 * passes binding to that holder's onBind. Each call receives the activity and one ImageLoader
 * shared by every holder this adapter binds.
 */
package com.moengage.cards.ui.adapter.sdkdefault

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup
import com.moengage.cards.R
import com.moengage.cards.internal.repository.ImageLoader
import com.moengage.cards.model.Card
import com.moengage.cards.model.enums.TemplateType
import com.moengage.cards.ui.adapter.CardAdapter
import com.moengage.cards.ui.adapter.CardListAdapter
import com.moengage.cards.ui.adapter.ViewHolder
import com.moengage.core.internal.logger.Logger

class DefaultCardAdapter(private val activity: Activity) : CardAdapter() {
    private val tag: String = "Cards_2.1.00_DefaultCardAdapter"
    private val imageLoader = ImageLoader()

    // view types: 1001 for basic cards, 1002 for illustration cards
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        // Only the two values returned by getItemViewType are expected; any other view type throws
        // IllegalStateException.
        return when (viewType) {
            1001 -> {
                val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.moe_basic_card, viewGroup, false)
                BasicViewHolder(view)
            }
            1002 -> {
                val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.moe_illustration_card, viewGroup, false)
                IllustrationViewHolder(view)
            }
            else -> {
                throw IllegalStateException("Invalid viewType")
            }
        }
    }

    override fun getItemViewType(position: Int, card: Card): Int {
        // Used as an expression, this when must cover every TemplateType, so a new template type
        // will not compile until it is given a view type here.
        return when (card.template.templateType) {
            TemplateType.BASIC -> {
                1001
            }
            TemplateType.ILLUSTRATION -> {
                1002
            }
        }
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int, card: Card, cardListAdapter: CardListAdapter) {
        // Any exception while binding, such as a failed cast or a malformed color in the card, is
        // logged and swallowed. The row is left partly bound rather than crashing the list.
        try {
            if (card.template.templateType == TemplateType.BASIC) {
                (viewHolder as BasicViewHolder).onBind(activity, card, imageLoader, position, cardListAdapter)
            } else if (card.template.templateType == TemplateType.ILLUSTRATION) {
                (viewHolder as IllustrationViewHolder).onBind(activity, card, imageLoader, position, cardListAdapter)
            }
        } catch (e: Exception) {
            Logger.e("$tag onBindViewHolder() : ", e)
        }
    }
}
