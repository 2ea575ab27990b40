/*
 * Describes one widget by id, type, text content, optional style and actions, with hand-written
 * equality and hashing over all five fields.
 */
package com.moengage.cards.model

import com.moengage.cards.model.action.Action
import com.moengage.cards.model.enums.WidgetType
import com.moengage.cards.model.styles.WidgetStyle

data class Widget(
    val id: Int,
    val widgetType: WidgetType,
    val content: String,
    val style: WidgetStyle?,
    val actionList: List<Action>,
) {

    // Equality requires the exact same runtime class.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Widget

        if (id != other.id) return false
        if (widgetType != other.widgetType) return false
        if (content != other.content) return false
        if (style != other.style) return false
        // List equality compares actions element by element in order, so the same actions in a
        // different order make two widgets unequal.
        if (actionList != other.actionList) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + widgetType.hashCode()
        result = 31 * result + content.hashCode()
        // A null style adds 0, matching equals, where two null styles count as equal.
        result = 31 * result + (style?.hashCode() ?: 0)
        result = 31 * result + actionList.hashCode()
        return result
    }
}
