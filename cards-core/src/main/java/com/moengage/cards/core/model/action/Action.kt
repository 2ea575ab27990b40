/*
 * Base action: an ActionType with a string value, open so subclasses can add fields.
 */
package com.moengage.cards.core.model.action

import com.moengage.cards.core.model.enums.ActionType

open class Action(open val actionType: ActionType, open val value: String) {

    override fun toString(): String {
        return "Action(actionType=$actionType, value='$value')"
    }
}
