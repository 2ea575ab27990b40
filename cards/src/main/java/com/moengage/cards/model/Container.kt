/*
 * Groups a container's widgets with its actions and an optional style; style is the only nullable
 * field.
 */
package com.moengage.cards.model

import com.moengage.cards.model.action.Action
import com.moengage.cards.model.styles.ContainerStyle

data class Container(
        val id: Long,
        val type: String,
        val style: ContainerStyle?,
        val widgetList: List<Widget>,
        val action: List<Action>)
