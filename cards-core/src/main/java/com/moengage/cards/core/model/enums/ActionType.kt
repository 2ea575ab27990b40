/*
 * The kinds of action a card can carry; NAVIGATE is the only value.
 */
package com.moengage.cards.core.model.enums

enum class ActionType {
    NAVIGATE
}
