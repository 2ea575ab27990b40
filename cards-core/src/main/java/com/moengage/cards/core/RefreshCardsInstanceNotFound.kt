/*
 * Gives the log message for when onRefresh() finds no SDK instance; it is built only when invoked.
 */
package com.moengage.cards.core

internal object RefreshCardsInstanceNotFound : () -> String {
    override fun invoke(): String {
        return MoECardsCoreConstants.MODULE_TAG + "MoECardHelper onRefresh() : Instance not found"
    }
}
