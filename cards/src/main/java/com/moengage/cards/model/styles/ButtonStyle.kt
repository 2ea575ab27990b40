/*
 * A button style that adds a font size to the shared background colour.
 */
package com.moengage.cards.model.styles

data class ButtonStyle(
    override val backgroundColor: String,
    val fontSize: Int
) : WidgetStyle(backgroundColor)
