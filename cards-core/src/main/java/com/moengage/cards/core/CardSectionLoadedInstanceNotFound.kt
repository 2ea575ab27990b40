/*
 * Gives the log message for when onInboxOpen() finds no SDK instance; it is built only when
 * invoked.
 */
package com.moengage.cards.core

internal object CardSectionLoadedInstanceNotFound : () -> String {
    override fun invoke(): String {
        return MoECardsCoreConstants.MODULE_TAG + "MoECardHelper onInboxOpen() : Instance not found"
    }
}
