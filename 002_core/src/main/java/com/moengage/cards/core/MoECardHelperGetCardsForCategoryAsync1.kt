package com.moengage.cards.core

import kotlin.jvm.internal.Lambda

/**
 * Lazy log message that reports getUnClickedCardCountAsync() though the class is named for the
 * category fetch.
 */
internal object MoECardHelperGetCardsForCategoryAsync1 : Lambda<String>(0), () -> String {
    override fun invoke(): String {
        return MoECardsCoreConstants.MODULE_TAG + "MoECardHelper getCardsForCategoryAsync() : Instance not found"
    }
}
