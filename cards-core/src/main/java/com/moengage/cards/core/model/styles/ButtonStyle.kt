/*
 * Adds a font size to the background colour that WidgetStyle holds.
 */
package com.moengage.cards.core.model.styles

class ButtonStyle(backgroundColor: String, val fontSize: Int) : WidgetStyle(backgroundColor) {

    override fun toString(): String {
        return "ButtonStyle(fontSize=$fontSize, backgroundColor=$backgroundColor)"
    }
}
