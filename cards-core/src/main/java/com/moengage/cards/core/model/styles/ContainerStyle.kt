/*
 * Container styling: only a background colour string, outside the WidgetStyle hierarchy.
 */
package com.moengage.cards.core.model.styles

class ContainerStyle(val backgroundColor: String) {

    override fun toString(): String {
        return "ContainerStyle(backgroundColor='$backgroundColor')"
    }
}
