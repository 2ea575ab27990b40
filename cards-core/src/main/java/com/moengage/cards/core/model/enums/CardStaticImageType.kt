/*
 * Lists the kinds of static image a card screen can show; kotlinx serialization maps each constant
 * to its key string instead of its name.
 */
package com.moengage.cards.core.model.enums

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Editing these strings changes which serialized value decodes to each constant.
 */
private const val PINNED_CARD_KEY = "pinned_card"
private const val NO_CARDS_KEY = "no_cards"
private const val PLACE_HOLDER_KEY = "place_holder"

/**
 * We have three static images:
 * 1. Place-holder
 * 2. Empty state image
 * 3. Pin card image.
 */
@Serializable
enum class CardStaticImageType {
    @SerialName(
        value = NO_CARDS_KEY
    )
    EMPTY_STATE,

    @SerialName(
        value = PINNED_CARD_KEY
    )
    PIN_CARD,

    @SerialName(
        value = PLACE_HOLDER_KEY
    )
    LOADING_PLACE_HOLDER
}
