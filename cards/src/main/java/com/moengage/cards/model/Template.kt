/*
 * Groups a template type with its containers and extra key-value data.
 */
package com.moengage.cards.model

import com.moengage.cards.model.enums.TemplateType

data class Template(
    val templateType: TemplateType,
    val container: List<Container>,
    val additionalData: Map<String, Any>
)
