/*
 * Private key names for delete request attributes, matching the serial names in DeleteCardsData.
 */
package com.moengage.cards.core.internal.model.network

private const val REQUEST_ATTR_UNIQUE_IDS = "unique_ids"

private const val REQUEST_ATTR_CARD_IDS = "card_ids"
