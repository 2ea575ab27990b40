/*
 * Turns a card template JSON object into a Template model. parse reads the template type and its
 * containers. Each container is built from its style, widgets and actions, and each widget gets a
 * style whose class depends on its widget type. A missing required key or an unknown enum name
 * throws, and the exception travels up to parse, which logs it and returns null for the whole
 * template. The one exception is actionFromJson, which catches its own errors so that a bad action
 * is dropped and its siblings are kept.
 */
package com.moengage.cards.core.internal.repository

import com.moengage.campaigns.core.model.AccessibilityData
import com.moengage.cards.core.model.Container
import com.moengage.cards.core.model.Template
import com.moengage.cards.core.model.Widget
import com.moengage.cards.core.model.action.Action
import com.moengage.cards.core.model.action.NavigationAction
import com.moengage.cards.core.model.enums.ActionType
import com.moengage.cards.core.model.enums.NavigationType
import com.moengage.cards.core.model.enums.TemplateType
import com.moengage.cards.core.model.enums.WidgetType
import com.moengage.cards.core.model.styles.ButtonStyle
import com.moengage.cards.core.model.styles.ContainerStyle
import com.moengage.cards.core.model.styles.ImageStyle
import com.moengage.cards.core.model.styles.TextStyle
import com.moengage.cards.core.model.styles.WidgetStyle
import com.moengage.core.LogLevel
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.utils.CoreUtils

import org.json.JSONArray
import org.json.JSONObject

class TemplateParser(private val templateJson: JSONObject, private val logger: Logger) {

    private val tag = "CardsCore_2.4.0_TemplateParser"

    /**
     * Returns null on any parsing failure, including one deep inside a single widget, so callers
     * get either a fully built Template or nothing.
     */
    fun parse(): Template? {
        try {
            // The name is uppercased before the enum lookup so the payload may use any letter
            // case; Kotlin's uppercase() is locale-independent.
            val type = TemplateType.valueOf(templateJson.getString(TYPE).uppercase())
            val containers = templateJson.getJSONArray(CONTAINERS)
            return Template(
                templateType = type,
                containers = getContainerList(containers),
                additionalData = CoreUtils.jsonToMap(
                    templateJson.optJSONObject(KV_PAIR)
                ).toMap()
            )
        } catch (e: Exception) {
            logger.log(LogLevel.ERROR, e) {
                "$tag parse() : "
            }
        }
        return null
    }

    private fun getContainerList(containerJson: JSONArray): List<Container> {
        val containerList = mutableListOf<Container>()
        // Containers keep the order of the JSON array, and a non-object element makes
        // getJSONObject throw, which aborts the whole template.
        for (i in 0 until containerJson.length()) {
            containerList.add(containerFromJson(containerJson.getJSONObject(i)))
        }
        return containerList
    }

    private fun containerFromJson(containerJson: JSONObject): Container {
        // id, type and widgets are required and throw when absent, while style and actions may be
        // missing.
        return Container(
            id = containerJson.getLong(ID),
            type = containerJson.getString(TYPE),
            style = styleFromJson(containerJson.optJSONObject(STYLE)),
            widgetList = widgetsListFromJson(containerJson.getJSONArray(WIDGETS)),
            action = actionListFromJson(containerJson.optJSONArray(ACTIONS))
        )
    }

    private fun styleFromJson(styleJson: JSONObject?): ContainerStyle? {
        return styleJson?.let {
            // A style object without bgColor still yields a ContainerStyle, with an empty
            // background colour rather than a null style.
            ContainerStyle(backgroundColor = it.optString(BACKGROUND_COLOR, ""))
        }
    }

    private fun widgetsListFromJson(widgetsArray: JSONArray): List<Widget> {
        val widgetList = mutableListOf<Widget>()
        for (i in 0 until widgetsArray.length()) {
            widgetList.add(widgetFromJson(widgetsArray.getJSONObject(i)))
        }
        return widgetList
    }

    private fun widgetFromJson(widgetJson: JSONObject): Widget {
        // For example, a type of "text" becomes WidgetType.TEXT, and an unrecognised name throws
        // IllegalArgumentException.
        val type = WidgetType.valueOf(widgetJson.getString(TYPE).uppercase())
        return Widget(
            id = widgetJson.getInt(ID),
            widgetType = type,
            content = widgetJson.getString(CONTENT),
            style = widgetStyleFromJson(widgetJson.optJSONObject(STYLE), type),
            actionList = actionListFromJson(widgetJson.optJSONArray(ACTIONS)),
            accessibilityData = widgetJson.optJSONObject(ACCESSIBILITY)?.let {
                // optString gives an empty string when content_description is absent, and ifEmpty
                // turns that into null, so only a missing accessibility object yields null
                // accessibility data.
                AccessibilityData(it.optString(CONTENT_DESCRIPTION).ifEmpty { null })
            }
        )
    }

    private fun widgetStyleFromJson(
        styleJson: JSONObject?,
        widgetType: WidgetType
    ): WidgetStyle? {
        return styleJson?.run {
            // The when is used as an expression and must cover every WidgetType, so adding a
            // widget type requires a new branch here.
            when (widgetType) {
                WidgetType.TEXT -> TextStyle(
                    backgroundColor = optString(BACKGROUND_COLOR, ""),
                    fontSize = optInt(FONT_SIZE, -1)
                )
                WidgetType.BUTTON -> ButtonStyle(
                    backgroundColor = optString(BACKGROUND_COLOR, ""),
                    fontSize = optInt(FONT_SIZE, -1)
                )
                // Image styles carry only a background colour, so any fontSize in the JSON is
                // ignored.
                WidgetType.IMAGE -> ImageStyle(backgroundColor = optString(BACKGROUND_COLOR, ""))
            }
        }
    }

    private fun actionListFromJson(actionJson: JSONArray?): List<Action> {
        // A missing actions array yields an empty list, never null.
        actionJson ?: return emptyList()
        val actionList = mutableListOf<Action>()
        for (i in 0 until actionJson.length()) {
            val action = actionJson.getJSONObject(i)
            // Actions that fail to parse come back as null and are skipped, but a non-object array
            // element still throws at getJSONObject above.
            actionFromJson(action)?.run {
                actionList += this
            }
        }
        return actionList
    }

    private fun actionFromJson(actionJson: JSONObject): Action? {
        try {
            // NAVIGATE is the only ActionType branch, and name, value and type are all required.
            return when (ActionType.valueOf(actionJson.getString(NAME).uppercase())) {
                ActionType.NAVIGATE -> {
                    NavigationAction(
                        actionType = ActionType.NAVIGATE,
                        value = actionJson.getString(VALUE),
                        navigationType = NavigationType.valueOf(actionJson.getString(TYPE).uppercase()),
                        kvPair = CoreUtils.jsonToMap(actionJson.optJSONObject(KV_PAIR)).toMap()
                    )
                }
            }
        } catch (e: Exception) {
            logger.log(LogLevel.ERROR, e) {
                "$tag actionFromJson() : "
            }
        }
        return null
    }
}

/**
 * These are the JSON key names read from the template payload.
 */
private const val TYPE = "type"

private const val CONTAINERS = "containers"

private const val KV_PAIR = "kvPairs"

private const val ID = "id"

private const val CONTENT = "content"

private const val STYLE = "style"

private const val BACKGROUND_COLOR = "bgColor"

private const val FONT_SIZE = "fontSize"

private const val ACTIONS = "actions"

private const val WIDGETS = "widgets"

private const val NAME = "name"

private const val VALUE = "value"

private const val ACCESSIBILITY = "accessibility"

private const val CONTENT_DESCRIPTION = "content_description"
