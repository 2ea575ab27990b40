package com.moengage.cards.core

import kotlin.jvm.internal.Lambda

/**
 * Lazy log message reporting onRefresh() for refreshCards when no instance is found.
 */
internal object MoECardHelperRefreshCards1 : Lambda<String>(0), () -> String {
    override fun invoke(): String {
        return MoECardsCoreConstants.MODULE_TAG + "MoECardHelper onRefresh() : Instance not found"
    }
}
