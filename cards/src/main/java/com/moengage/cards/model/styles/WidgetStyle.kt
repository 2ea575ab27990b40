/*
 * The base style with a background colour, which the button, image and text styles override.
 */
package com.moengage.cards.model.styles

open class WidgetStyle(
    open val backgroundColor: String
)
