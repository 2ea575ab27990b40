/*
 * Gives the log message for when getNewCardCountAsync() finds no SDK instance; it is built only
 * when invoked.
 */
package com.moengage.cards.core

internal object NewCardCountAsyncInstanceNotFound : () -> String {
    override fun invoke(): String {
        return MoECardsCoreConstants.MODULE_TAG + "MoECardHelper getNewCardCountAsync() : instance not found"
    }
}
