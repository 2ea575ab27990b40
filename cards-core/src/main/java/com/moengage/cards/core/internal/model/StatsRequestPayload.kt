/*
 * Declares file-private JSON key names for query parameters, card identity, show count, delivery,
 * seen and click fields.
 */
package com.moengage.cards.core.internal.model

private const val QUERY_PARAMS_KEY = "query_params"

private const val CARD_ID_KEY = "card_id"

private const val SHOW_COUNT_KEY = "show_count"

private const val FIRST_DELIVERED_KEY = "first_delivered"

private const val FIRST_SEEN_KEY = "first_seen"

/**
 * The constant's name differs from its key string, so search by the string when matching JSON.
 */
private const val HAS_CLICKED_KEY = "is_clicked"
