package com.moengage.cards.model.enums

/**
 * Two states only.
 */
enum class VisibilityStatus {
    SHOW, HIDDEN
}
