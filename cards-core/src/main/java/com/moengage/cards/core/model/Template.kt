/*
 * Describes a card layout as a TemplateType, its ordered Container list and extra data keyed by
 * string.
 */
package com.moengage.cards.core.model

import com.moengage.cards.core.model.enums.TemplateType

class Template(
    val templateType: TemplateType,
    val containers: List<Container>,
    val additionalData: Map<String, Any>,
) {

    override fun toString(): String {
        return "Template(templateType=$templateType, containers=$containers, additionalData=$additionalData)"
    }
}
