/* Stand-in for the host SDK (not the real one): instance registry, evaluator and helpers. */
package com.moengage.core.internal

import android.content.Context
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.rest.InterceptorRequestHandler
import java.util.concurrent.ConcurrentHashMap

object SdkInstanceManager {
    private val instances = ConcurrentHashMap<String, SdkInstance>()

    @Volatile
    private var defaultAppId: String? = null

    fun addInstance(sdkInstance: SdkInstance, isDefault: Boolean) {
        instances[sdkInstance.instanceMeta.instanceId] = sdkInstance
        if (isDefault || defaultAppId == null) defaultAppId = sdkInstance.instanceMeta.instanceId
    }

    fun getDefaultInstance(): SdkInstance? = defaultAppId?.let { instances[it] }

    fun getInstanceForAppId(appId: String): SdkInstance? = instances[appId]

    fun getAllInstances(): Map<String, SdkInstance> = instances
}

class CoreEvaluator {
    /**
     * Times are HHMM numbers; a window whose end is before its start runs over midnight.
     */
    fun canShowCampaignNow(startTime: Long, endTime: Long, currentHour: Int, currentMinute: Int): Boolean {
        val now = currentHour * 100L + currentMinute
        return if (startTime <= endTime) now in startTime..endTime else now >= startTime || now <= endTime
    }
}

object CoreInternalHelper {
    /**
     * Handlers that add the instance's headers to every request before it is sent.
     */
    fun getInterceptorRequestHandlers(context: Context, sdkInstance: SdkInstance): List<InterceptorRequestHandler> =
        listOf(InterceptorRequestHandler { request ->
            request.copy(headers = request.headers + ("MOE-APPKEY" to sdkInstance.instanceMeta.instanceId))
        })

    fun getUserIdentities(context: Context, sdkInstance: SdkInstance): Map<String, String>? =
        sdkInstance.userIdentities

    fun getUserUniqueId(context: Context, sdkInstance: SdkInstance): String? = sdkInstance.userUniqueId
}
