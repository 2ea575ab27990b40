/*
 * Holds a card's two ids, category, template and metadata as read-only properties.
 */
package com.moengage.cards.model

data class Card(
        val id: Long,
        val cardId: String,
        val category: String,
        val template: Template,
        val metaData: MetaData
)
