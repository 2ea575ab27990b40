package com.moengage.cards.core

import kotlin.jvm.internal.Lambda

/**
 * Lazy log message for getUnClickedCardCountAsync() when no SDK instance is found.
 */
internal object MoECardHelperGetUnClickedCardCountAsync1 : Lambda<String>(0), () -> String {
    override fun invoke(): String {
        return MoECardsCoreConstants.MODULE_TAG + "MoECardHelper getUnClickedCardCountAsync() : Instance not found"
    }
}
