package com.moengage.cards.model.enums

/**
 * Renaming a constant changes its name() value.
 */
enum class TemplateType {
    BASIC, ILLUSTRATION
}
