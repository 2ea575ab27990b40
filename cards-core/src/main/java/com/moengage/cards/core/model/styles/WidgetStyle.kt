/*
 * Base style for widgets; open so subclasses add fields such as font size.
 */
package com.moengage.cards.core.model.styles

open class WidgetStyle(open val backgroundColor: String) {

    override fun toString(): String {
        return "WidgetStyle(backgroundColor='$backgroundColor')"
    }
}
