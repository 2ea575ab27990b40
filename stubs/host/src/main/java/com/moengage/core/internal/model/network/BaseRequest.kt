/* Stand-in for the host SDK (not the real one): the fields every request carries. */
package com.moengage.core.internal.model.network

import kotlinx.serialization.json.JsonObject

open class BaseRequest(
    val appId: String,
    val uniqueId: String,
    val platform: String,
    val defaultParams: JsonObject
) {
    constructor(request: BaseRequest) : this(request.appId, request.uniqueId, request.platform, request.defaultParams)
}
