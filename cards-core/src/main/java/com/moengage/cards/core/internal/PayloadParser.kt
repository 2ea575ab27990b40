/*
 * Parses a card from JSON through a new CardParser using the given logger; parsing exceptions
 * reach the caller.
 */
package com.moengage.cards.core.internal

import com.moengage.cards.core.internal.repository.CardParser
import com.moengage.cards.core.model.Card
import com.moengage.core.internal.logger.Logger
import org.json.JSONObject

@Throws(Exception::class)
fun cardFromJson(jsonObject: JSONObject, logger: Logger): Card {
    return CardParser(logger).cardFromJson(jsonObject)
}
