package com.moengage.cards.core

import kotlin.jvm.internal.Lambda

/**
 * Lazy log message for fetchCards() when no SDK instance is found.
 */
internal object MoECardHelperFetchCards1 : Lambda<String>(0), () -> String {
    override fun invoke(): String {
        return MoECardsCoreConstants.MODULE_TAG + "MoECardHelper fetchCards() : Instance not found"
    }
}
