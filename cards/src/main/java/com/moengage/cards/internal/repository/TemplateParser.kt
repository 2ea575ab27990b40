/*
 * Turns a template JSONObject into a Template tree. parse reads the template type and containers,
 * each container reads its style, widgets and actions, and each widget reads a style chosen by its
 * type. A missing required key or an unknown template or widget type throws up to parse, which
 * logs it and returns null for the whole template. A bad action is different: it is logged and
 * dropped on its own, so the rest of the template still parses. The optional style, actions and
 * kvPairs entries fall back to null or empty.
 */
package com.moengage.cards.internal.repository

import com.moengage.cards.model.Container
import com.moengage.cards.model.Template
import com.moengage.cards.model.Widget
import com.moengage.cards.model.action.Action
import com.moengage.cards.model.action.NavigationAction
import com.moengage.cards.model.enums.ActionType
import com.moengage.cards.model.enums.NavigationType
import com.moengage.cards.model.enums.TemplateType
import com.moengage.cards.model.enums.WidgetType
import com.moengage.cards.model.styles.ButtonStyle
import com.moengage.cards.model.styles.ContainerStyle
import com.moengage.cards.model.styles.ImageStyle
import com.moengage.cards.model.styles.TextStyle
import com.moengage.cards.model.styles.WidgetStyle
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.utils.MoEUtils
import org.json.JSONArray
import org.json.JSONObject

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

class TemplateParser(private val templateJson: JSONObject) {

    private val tag = "Cards_2.1.00_TemplateParser"

    fun parse(): Template? {
        try {

            // The type string is matched to enum names case-insensitively by uppercasing it,
            // independent of the device locale.
            val type = TemplateType.valueOf(templateJson.getString(TYPE).uppercase())
            // Unlike kvPairs, the containers array is required: getJSONArray throws if it is
            // absent, and parse then returns null.
            val containers = templateJson.getJSONArray(CONTAINERS)
            val containerList = getContainerList(containers)
            val kvMap = MoEUtils.jsonToMap(templateJson.optJSONObject(KV_PAIR))
            // toMap copies the parsed key-value pairs into a new read-only map for the Template.
            return Template(type = type, containers = containerList, templateData = kvMap.toMap())

        } catch (e: Exception) {
            Logger.e("$tag parse() : ", e)
        }

        return null
    }

    private fun getContainerList(containerJson: JSONArray): List<Container> {
        val containerList = mutableListOf<Container>()
        for (index in 0 until containerJson.length()) {
            val container = containerJson.getJSONObject(index)
            containerList.add(containerFromJson(container))
        }

        return containerList
    }

    /**
     * The container id is read as a Long and its type kept as a raw string. Widget ids, by
     * contrast, are Int, and widget types are enums.
     */
    private fun containerFromJson(containerJson: JSONObject): Container {
        val id = containerJson.getLong(ID)
        val type = containerJson.getString(TYPE)

        val style = styleFromJson(containerJson.optJSONObject(STYLE))
        // The widgets array is required even where actions and style are optional, so a container
        // without it fails the whole template.
        val widgetsArray = containerJson.getJSONArray(WIDGETS)
        val widgetList = widgetsListFromJson(widgetsArray)

        val actions = actionListFromJson(containerJson.optJSONArray(ACTIONS))
        return Container(
            id = id,
            type = type,
            style = style,
            widgetsList = widgetList,
            actions = actions
        )
    }

    private fun styleFromJson(styleJson: JSONObject?): ContainerStyle? {
        styleJson ?: return null
        // A style object without bgColor yields an empty string, not null.
        val bgColor = styleJson.optString(BACKGROUND_COLOR, "")
        val style = ContainerStyle(
            bgColor = bgColor
        )

        return style
    }

    private fun widgetsListFromJson(widgetsArray: JSONArray): List<Widget> {
        val widgetList = mutableListOf<Widget>()
        for (index in 0 until widgetsArray.length()) {
            val widgetJson = widgetsArray.getJSONObject(index)
            widgetList.add(widgetFromJson(widgetJson))
        }

        return widgetList
    }

    private fun widgetFromJson(widgetJson: JSONObject): Widget {

        // Uppercasing lets "text" match TEXT. An unknown name makes valueOf throw, and since
        // nothing here catches it, the entire template is rejected.
        val type = WidgetType.valueOf(widgetJson.getString(TYPE).uppercase())
        val id = widgetJson.getInt(ID)
        val content = widgetJson.getString(CONTENT)
        // The widget type must be parsed first, because it decides which style subclass is built.
        val style = widgetStyleFromJson(widgetJson.optJSONObject(STYLE), type)
        val actions = actionListFromJson(widgetJson.optJSONArray(ACTIONS))

        return Widget(
            id = id,
            type = type,
            content = content,
            style = style,
            actions = actions
        )
    }

    private fun widgetStyleFromJson(styleJson: JSONObject?, widgetType: WidgetType): WidgetStyle? {
        styleJson ?: return null

        // This when is an expression over the enum, so a new WidgetType value will not compile
        // until a branch is added here.
        return when (widgetType) {
            WidgetType.TEXT -> TextStyle(
                bgColor = styleJson.optString(BACKGROUND_COLOR, ""),
                fontSize = styleJson.optInt(FONT_SIZE, -1)
            )

            WidgetType.IMAGE -> ImageStyle(
                bgColor = styleJson.optString(BACKGROUND_COLOR, "")
            )

            WidgetType.BUTTON -> ButtonStyle(
                bgColor = styleJson.optString(BACKGROUND_COLOR, ""),
                fontSize = styleJson.optInt(FONT_SIZE, -1)
            )
        }
    }

    private fun actionListFromJson(actionJson: JSONArray?): List<Action> {
        // A missing actions array gives an empty list, so containers and widgets never hold a null
        // action list.
        actionJson ?: return emptyList()

        val actionList = mutableListOf<Action>()

        for (index in 0 until actionJson.length()) {
            val json = actionJson.getJSONObject(index)
            val action = actionFromJson(json)
            // Actions that failed to parse come back as null and are skipped, so the list may be
            // shorter than the JSON array.
            if (action != null)
                actionList.add(action)
        }

        return actionList
    }

    private fun actionFromJson(actionJson: JSONObject): Action? {
        try {
            // The action kind is read from the "name" key, while "type" holds the navigation type.
            val actionType = ActionType.valueOf(actionJson.getString(NAME).uppercase())

            // NAVIGATE is currently the only ActionType branch; because this when is used as a
            // value, adding an enum constant forces a new branch.
            return when (actionType) {
                ActionType.NAVIGATE -> {
                    val navTo = actionJson.getString(VALUE)
                    // Both value and type are required for navigation, and if either is missing
                    // this single action is dropped.
                    val navType = NavigationType.valueOf(actionJson.getString(TYPE).uppercase())
                    val kvPairs = MoEUtils.jsonToMap(actionJson.optJSONObject(KV_PAIR))

                    NavigationAction(
                        name = actionType,
                        type = navType,
                        value = navTo,
                        kvPairs = kvPairs.toMap()
                    )
                }
            }
        } catch (e: Exception) {
            Logger.e("$tag actionFromJson() : ", e)
        }

        return null
    }
}
