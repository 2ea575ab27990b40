/*
 * Holds the log tag prefix and the view type ids that separate basic from illustration cards.
 */
package com.moengage.cards.ui

/**
 * Constants for the cards.
 *
 */
object MoECardsUiConstants {
    /**
     * Tag prefixed to all the cards ui logs.
     */
    internal const val MODULE_TAG = "CardsUI_3.3.1_"
    internal const val ITEM_TYPE_BASIC_CARD = 1001
    internal const val ITEM_TYPE_ILLUSTRATION_CARD = 1002
}
