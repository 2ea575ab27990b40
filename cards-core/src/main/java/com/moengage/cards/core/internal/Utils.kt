/*
 * Adds a card's category and each of its metadata entries as attributes on event properties.
 */
package com.moengage.cards.core.internal

import com.moengage.cards.core.MoECardsCoreConstants
import com.moengage.cards.core.model.Card
import com.moengage.core.Properties

/**
 * Public form that unwraps the card's metadata map and category.
 */
@Suppress("Unused")
fun addMetaToEventProperties(card: Card, properties: Properties) {
    addMetaToEventProperties(card.metaData.metaData, card.category, properties)
}

internal fun addMetaToEventProperties(
    metadata: Map<String, Any?>,
    category: String,
    properties: Properties
) {
    // The category goes in first, then each metadata entry in the map's iteration order, including
    // null values.
    properties.addAttribute(MoECardsCoreConstants.CATEGORY, category)
    metadata.forEach {
        properties.addAttribute(it.key, it.value)
    }
}
