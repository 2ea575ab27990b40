/*
 * The base action, holding its type and a string value; subclasses may override both properties.
 */
package com.moengage.cards.model.action

import com.moengage.cards.model.enums.ActionType

open class Action(
    open val actionType: ActionType,
    open val value: String
)
