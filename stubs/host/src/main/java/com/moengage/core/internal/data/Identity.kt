/* Stand-in for the host SDK (not the real one): the user's identifiers as request JSON. */
package com.moengage.core.internal.data

import com.moengage.core.internal.notifier.state.UserStateData
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

fun getIdentityJson(uid: String?, identities: Map<String, String>?, deviceId: String?): JsonObject = buildJsonObject {
    uid?.let { put("uid", it) }
    deviceId?.let { put("device_id", it) }
    if (!identities.isNullOrEmpty()) put("identities", JsonObject(identities.mapValues { JsonPrimitive(it.value) }))
}

fun UserStateData.mapUserIdentifiersJson(): JsonObject? =
    getIdentityJson(data.getString("uid"), data.getMap("identities"), null).takeIf { it.isNotEmpty() }
