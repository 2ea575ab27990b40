package com.moengage.cards.model

/**
 * Start and end are kept as raw strings; nothing here parses or validates them.
 */
data class Showtime(val startTime: String, val endTime: String)
