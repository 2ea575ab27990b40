package com.moengage.cards.core

import kotlin.jvm.internal.Lambda

/**
 * Lazy log message for getNewCardCountAsync() when no SDK instance is found.
 */
internal object MoECardHelperGetNewCardCountAsync1 : Lambda<String>(0), () -> String {
    override fun invoke(): String {
        return MoECardsCoreConstants.MODULE_TAG + "MoECardHelper getNewCardCountAsync() : instance not found"
    }
}
