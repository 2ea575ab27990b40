/*
 * Immutable card record that joins ids and category with a template and metadata; as a data class,
 * equality compares all five fields.
 */
package com.moengage.cards.core.model

data class Card(
    val id: Long,
    val cardId: String,
    val category: String,
    val template: Template,
    val metaData: MetaData
) {
    override fun toString(): String {
        return "Card(id=$id, cardId='$cardId', category='$category', template=$template, metaData=$metaData)"
    }
}
