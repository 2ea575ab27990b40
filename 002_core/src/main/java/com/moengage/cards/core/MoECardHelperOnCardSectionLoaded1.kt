package com.moengage.cards.core

import kotlin.jvm.internal.Lambda

/**
 * Lazy log message that reports onInboxOpen() for the card section loaded call.
 */
internal object MoECardHelperOnCardSectionLoaded1 : Lambda<String>(0), () -> String {
    override fun invoke(): String {
        return MoECardsCoreConstants.MODULE_TAG + "MoECardHelper onInboxOpen() : Instance not found"
    }
}
