/*
 * Turns each card into a row of a card list by choosing one of two layouts from the card's
 * template type and handing the bound data to a matching view holder. getItemViewType gives each
 * card an integer code, onCreateViewHolder uses that code to inflate the layout and build the
 * holder, and onBindViewHolder casts the holder back by template type and calls its onBind. The
 * activity, the SDK instance and one image loader are passed to every holder.
 */
package com.moengage.cards.ui.internal.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup
import com.moengage.cards.core.model.Card
import com.moengage.cards.core.model.enums.TemplateType
import com.moengage.cards.ui.MoECardsUiConstants
import com.moengage.cards.ui.R
import com.moengage.cards.ui.adapter.CardAdapter
import com.moengage.cards.ui.adapter.CardListAdapter
import com.moengage.cards.ui.adapter.ViewHolder
import com.moengage.cards.ui.internal.ImageLoader
import com.moengage.core.LogLevel
import com.moengage.core.internal.model.SdkInstance

internal class DefaultCardAdapter(
    private val activity: Activity,
    private val sdkInstance: SdkInstance
) : CardAdapter() {

    private val tag = "CardsUI_3.3.1_DefaultCardAdapter"

    /**
     * Created once per adapter, so every holder this adapter binds loads images through the same
     * loader instance.
     */
    private val imageLoader = ImageLoader(sdkInstance)

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        // The codes here must be the same ones getItemViewType returns; any other code throws
        // IllegalStateException, so a new template type needs a branch in both methods.
        return when (viewType) {
            MoECardsUiConstants.ITEM_TYPE_BASIC_CARD -> {
                val view =
                    LayoutInflater.from(viewGroup.context).inflate(R.layout.moe_basic_card, viewGroup, false)
                BasicViewHolder(view, sdkInstance)
            }
            MoECardsUiConstants.ITEM_TYPE_ILLUSTRATION_CARD -> {
                val view =
                    LayoutInflater.from(viewGroup.context).inflate(R.layout.moe_illustration_card, viewGroup, false)
                IllustrationViewHolder(view, sdkInstance)
            }
            else -> throw IllegalStateException("Invalid viewType")
        }
    }

    override fun getItemViewType(position: Int, card: Card): Int {
        // The when is exhaustive over TemplateType, so adding an enum value will not compile until
        // it gets a code here.
        return when (card.template.templateType) {
            TemplateType.BASIC -> MoECardsUiConstants.ITEM_TYPE_BASIC_CARD
            TemplateType.ILLUSTRATION -> MoECardsUiConstants.ITEM_TYPE_ILLUSTRATION_CARD
        }
    }

    override fun onBindViewHolder(
        viewHolder: ViewHolder,
        position: Int,
        card: Card,
        cardListAdapter: CardListAdapter
    ) {
        // Exceptions thrown while binding, such as a failed cast or a bad value in the card, are
        // logged as errors and do not reach the list, so that row keeps whatever state it had
        // before the bind.
        try {
            when (card.template.templateType) {
                TemplateType.BASIC -> {
                    (viewHolder as BasicViewHolder).onBind(activity, card, imageLoader, position, cardListAdapter)
                }
                TemplateType.ILLUSTRATION -> {
                    (viewHolder as IllustrationViewHolder)
                        .onBind(activity, card, imageLoader, position, cardListAdapter)
                }
            }
        } catch (e: Exception) {
            sdkInstance.logger.log(LogLevel.ERROR, e) {
                "$tag onBindViewHolder() : "
            }
        }
    }
}
