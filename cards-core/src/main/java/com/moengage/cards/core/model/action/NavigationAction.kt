/*
 * Extends Action with a NavigationType and a key-value map; actionType and value are overridden,
 * so they are stored here as well as passed to Action.
 */
package com.moengage.cards.core.model.action

import com.moengage.cards.core.model.enums.ActionType
import com.moengage.cards.core.model.enums.NavigationType

class NavigationAction(
    override val actionType: ActionType,
    override val value: String,
    val navigationType: NavigationType,
    val kvPair: Map<String, Any>
) : Action(actionType, value) {

    override fun toString(): String {
        return "NavigationAction(actionType=$actionType, value='$value', navigationType=$navigationType, kvPair=$kvPair)"
    }
}
