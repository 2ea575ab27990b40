/*
 * The layout templates a card can use: BASIC or ILLUSTRATION.
 */
package com.moengage.cards.core.model.enums

enum class TemplateType {
    BASIC, ILLUSTRATION
}
