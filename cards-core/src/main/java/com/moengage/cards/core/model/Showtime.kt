/*
 * Private keys naming a show-time window's start and end fields.
 */
package com.moengage.cards.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

private const val START_TIME = "start_time"
private const val END_TIME = "end_time"

/**
 * Start and end are kept as raw strings; nothing here parses or validates them.
 */
@Serializable
data class Showtime(@SerialName(START_TIME) val startTime: String, @SerialName(END_TIME) val endTime: String)
