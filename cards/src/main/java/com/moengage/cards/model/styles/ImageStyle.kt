/*
 * An image style that carries only the background colour inherited from WidgetStyle.
 */
package com.moengage.cards.model.styles

data class ImageStyle(
    override val backgroundColor: String,
) : WidgetStyle(backgroundColor)
