/*
 * The kinds of widget a card can hold: image, text or button.
 */
package com.moengage.cards.core.model.enums

enum class WidgetType {
    IMAGE, TEXT, BUTTON
}
