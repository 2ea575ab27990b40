/*
 * Builds the updateAvailable() log line, prefixed with the fragment's log tag.
 */
package com.moengage.cards.ui

internal class UpdateAvailableLogMessage(
    private val fragment: CategoryFragment
) : () -> String {
    override fun invoke(): String = "${fragment.logTag} updateAvailable() : "
}
