/*
 * Builds the onCreate() log line for a CategoryFragment, prefixed by its tag.
 */
package com.moengage.cards.ui

internal class OnCreateLogMessage(private val fragment: CategoryFragment) : () -> String{
    override fun invoke(): String {
        return "${fragment.logTag} onCreate() : "
    }

}
