/*
 * Image styling that adds nothing to the WidgetStyle background colour.
 */
package com.moengage.cards.core.model.styles

class ImageStyle(backgroundColor: String) : WidgetStyle(backgroundColor) {

    override fun toString(): String {
        return "ImageStyle(backgroundColor='$backgroundColor')"
    }
}
