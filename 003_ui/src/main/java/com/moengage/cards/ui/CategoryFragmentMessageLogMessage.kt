package com.moengage.cards.ui

import com.moengage.cards.core.model.CardData

internal class CategoryFragmentMessageLogMessage(
    private val fragment: CategoryFragment,
    private val data: CardData?
) : () -> String {
    override fun invoke(): String {
        // Uses the fragment tag, not its log tag; a null card payload prints as "null".
        return "${fragment.tag} messageObserver: $data"
    }
}
