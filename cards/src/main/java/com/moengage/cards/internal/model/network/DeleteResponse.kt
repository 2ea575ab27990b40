/*
 * Carries only whether a delete call succeeded, as one flag.
 */
package com.moengage.cards.internal.model.network

internal data class DeleteResponse(val isSuccess: Boolean)
