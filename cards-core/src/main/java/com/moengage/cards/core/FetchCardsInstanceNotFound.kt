/*
 * Gives the log message for when fetchCards() finds no SDK instance; it is built only when
 * invoked.
 */
package com.moengage.cards.core

internal object FetchCardsInstanceNotFound : () -> String {
    override fun invoke(): String {
        return MoECardsCoreConstants.MODULE_TAG + "MoECardHelper fetchCards() : Instance not found"
    }
}
