package com.moengage.cards.core

/**
 * Lazy log message for getCardsForCategoryAsync() when no SDK instance is found.
 */
internal object CardsForCategoryAsyncInstanceNotFound : () -> String {
    override fun invoke(): String {
        return MoECardsCoreConstants.MODULE_TAG + "MoECardHelper getCardsForCategoryAsync() : Instance not found"
    }
}
