/*
 * Decodes a card payload from JSON. deserialize reads the raw JSON object, decodes the
 * user_activity and display_controls sub-objects with the default JSON serializer, reads id as a
 * string, and keeps the whole object as an org.json JSONObject. requireValue rejects required keys
 * that are missing or null. serialize writes nothing, so a payload cannot be encoded back.
 */
package com.moengage.cards.core.internal.serializers

import com.moengage.cards.core.internal.model.CardPayload
import com.moengage.cards.core.internal.model.GlobalCampaignState
import com.moengage.cards.core.model.DisplayControl
import com.moengage.core.internal.utils.getDefaultJsonSerializer
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONObject

/**
 * Deserializes a card payload from its JSON object. Serialization is a no-op.
 */
internal object CardPayloadSerializer : KSerializer<CardPayload> {

    /**
     * The descriptor names the same three keys that deserialize reads by hand.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("CardPayload") {
        element<String>("id")
        element("user_activity", GlobalCampaignState.serializer().descriptor)
        element("display_controls", DisplayControl.serializer().descriptor)
    }

    override fun serialize(encoder: Encoder, value: CardPayload) {}

    @Suppress("DEPRECATION")
    override fun deserialize(decoder: Decoder): CardPayload {
        // Non-JSON decoders fail with IllegalStateException, because the fields below are read
        // from a JsonElement tree.
        val jsonDecoder = decoder as? JsonDecoder
            ?: throw IllegalStateException("CardPayloadSerializer can only be used with JSON")

        // A top-level value that is not an object, such as an array, fails this cast with
        // ClassCastException.
        val jsonObject = jsonDecoder.decodeJsonElement() as JsonObject
        val serializer = getDefaultJsonSerializer()

        // An absent user_activity falls back to firstSeen = -1. A key that is present but holds
        // JSON null still reaches requireValue and throws.
        val globalCampaignState = if (jsonObject.containsKey("user_activity")) {
            serializer.decodeFromJsonElement(
                GlobalCampaignState.serializer(),
                jsonObject.requireValue("user_activity", "kotlinx.serialization.json.JsonObject").jsonObject
            )
        } else {
            GlobalCampaignState(firstSeen = -1L)
        }

        // content returns the primitive's text, so a numeric id of 42 becomes "42".
        val id = jsonObject.requireValue("id", "kotlin.String").jsonPrimitive.content

        val displayControl = serializer.decodeFromJsonElement(
            DisplayControl.serializer(),
            jsonObject.requireValue("display_controls", "kotlinx.serialization.json.JsonObject").jsonObject
        )

        // The raw payload is copied by re-parsing the kotlinx object's JSON text into an org.json
        // object.
        return CardPayload(id, globalCampaignState, displayControl, JSONObject(jsonObject.toString()))
    }

    // Returns the non-null value for the key, failing when the key is missing or holds null.
    private fun JsonObject.requireValue(key: String, typeName: String): JsonElement {
        // The missing-key and null-value cases throw different exception types, so callers can
        // tell them apart.
        if (!containsKey(key)) {
            throw IllegalArgumentException("Key '$key' is missing in JsonObject.")
        }
        val element = get(key)
        if (element == null || element is JsonNull) {
            throw NullPointerException("null cannot be cast to non-null type $typeName")
        }
        return element
    }
}
