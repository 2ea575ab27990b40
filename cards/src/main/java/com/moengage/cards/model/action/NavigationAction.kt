/*
 * A navigation action that adds a navigation type and key-value extras to the base type and value.
 * Its custom equality compares all four fields, matching the data-class hashCode.
 */
package com.moengage.cards.model.action

import com.moengage.cards.model.enums.ActionType
import com.moengage.cards.model.enums.NavigationType

data class NavigationAction(
    override val actionType: ActionType,
    override val value: String,
    val navigationType: NavigationType,
    val kvPair: Map<String, Any>
) : Action(actionType, value) {

    // Requires the exact same runtime class, not just an instance of NavigationAction.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as NavigationAction

        if (actionType != other.actionType) return false
        if (value != other.value) return false
        if (navigationType != other.navigationType) return false
        // Map equality matches the extras by their entries, whatever the insertion order; each
        // value is compared with its own equals.
        if (kvPair != other.kvPair) return false

        return true
    }
}
