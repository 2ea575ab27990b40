/*
 * Gives the log message for when getUnClickedCardCountAsync() finds no SDK instance; it is built
 * only when invoked, like the others.
 */
package com.moengage.cards.core

internal object UnClickedCardCountAsyncInstanceNotFound : () -> String {
    override fun invoke(): String {
        return MoECardsCoreConstants.MODULE_TAG + "MoECardHelper getUnClickedCardCountAsync() : Instance not found"
    }
}
