/*
 * Kotlinx serialization model that pairs the unique_ids and card_ids lists used to identify cards
 * in one delete entry.
 */
package com.moengage.cards.core.internal.model.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class DeleteCardsData(
  @SerialName("unique_ids")
  val uniqueIds: List<String>,
  @SerialName("card_ids")
  val cardIds: List<String>,
)
