/*
 * A two-state visibility flag for a card element: shown or hidden.
 */
package com.moengage.cards.core.model

enum class VisibilityStatus {
    SHOW, HIDDEN
}
