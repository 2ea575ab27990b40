/* Stand-in for the host SDK (not the real one): the instance, its configuration and results. */
package com.moengage.core.internal.model

import com.moengage.core.internal.executor.TaskHandler
import com.moengage.core.internal.logger.Logger

/**
 * [baseUrl] is the server every request of this instance goes to; [encryptionKey] turns storage
 * encryption on.
 */
data class InitConfig(
    val appId: String,
    val baseUrl: String,
    val encryptionKey: String? = null,
    val cardConfig: CardConfig = CardConfig()
) {
    val networkRequestConfig = NetworkRequestConfig(DomainConfig(baseUrl))
}

class CardConfig(
    val isSwipeRefreshEnabled: Boolean = true,
    val inboxEmptyImage: Int = -1,
    val cardPlaceHolderImage: Int = -1,
    val cardsDateFormat: String = "MMM dd, hh:mm a"
)

class NetworkRequestConfig(val domainConfig: DomainConfig)

class DomainConfig(val baseUrl: String)

class InstanceMeta(val instanceId: String)

class SdkStatus(val isEnabled: Boolean)

class SdkInstance(val initConfig: InitConfig) {
    val instanceMeta = InstanceMeta(initConfig.appId)
    val logger = Logger(initConfig.appId)
    val taskHandler = TaskHandler(this)

    @Volatile
    var sdkStatus = SdkStatus(true)

    @Volatile
    var userUniqueId: String? = null

    @Volatile
    var userIdentities: Map<String, String> = emptyMap()
}

class ModuleInfo(val name: String, val version: String)

class ViewDimension(val width: Int, val height: Int) {
    override fun toString() = "ViewDimension(width=$width, height=$height)"
}

sealed class NetworkResult

class ResultSuccess<T>(val data: T) : NetworkResult()

class ResultFailure : NetworkResult()
