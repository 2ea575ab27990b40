/*
 * The container's background colour; unlike the widget styles, it does not extend WidgetStyle.
 */
package com.moengage.cards.model.styles

data class ContainerStyle(
    val backgroundColor: String
)
