package com.moengage.cards.ui

import com.moengage.cards.core.model.CardData

internal class CategoryFragmentMessageLogMessage(
    private val fragment: CategoryFragment,
    private val data: CardData?
) : () -> String {
    override fun invoke(): String {
        // A null card payload prints as "null".
        return "${fragment.logTag} messageObserver: $data"
    }
}
