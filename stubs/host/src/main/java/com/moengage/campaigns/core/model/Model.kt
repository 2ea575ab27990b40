/* Stand-in for the host SDK's campaigns module (not the real one). */
package com.moengage.campaigns.core.model

import kotlinx.serialization.Serializable

class AccessibilityData(val contentDescription: String?) {
    override fun toString() = "AccessibilityData(contentDescription=$contentDescription)"
}

@Serializable
class Identifiers(val uid: String? = null, val identities: Map<String, String>? = null)
