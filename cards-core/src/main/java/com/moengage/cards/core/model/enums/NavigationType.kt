/*
 * The targets a navigation action can point to: DEEPLINK, RICHLANDING or SCREENNAME.
 */
package com.moengage.cards.core.model.enums

enum class NavigationType {
    DEEPLINK, RICHLANDING, SCREENNAME
}
