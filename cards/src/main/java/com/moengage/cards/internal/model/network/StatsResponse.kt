/*
 * Carries only whether a stats call succeeded, as one flag.
 */
package com.moengage.cards.internal.model.network

internal data class StatsResponse(val isSuccess: Boolean)
