/*
 * Private keys naming a show-time window's start and end fields.
 */
package com.moengage.cards.core.model

private const val START_TIME = "start_time"
private const val END_TIME = "end_time"
