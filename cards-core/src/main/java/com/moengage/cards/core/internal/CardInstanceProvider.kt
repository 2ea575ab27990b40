/*
 * Hands out one card cache, one card controller and one card repository per SDK instance, each
 * kept in its own map keyed by the instance id. Every getter first does a lock-free lookup and, on
 * a miss, enters a lock shared by all three getters and checks again before creating and storing
 * the object. Repeated calls for the same instance id therefore share one object for as long as
 * the process keeps this object. A repository is assembled from a remote part, which sends
 * requests through an API manager given the core's interceptor request handlers, and a local part,
 * both built on the application context.
 */
package com.moengage.cards.core.internal

import android.content.Context
import com.moengage.cards.core.internal.repository.CardCache
import com.moengage.cards.core.internal.repository.CardRepository
import com.moengage.cards.core.internal.repository.local.LocalRepositoryImpl
import com.moengage.cards.core.internal.repository.remote.ApiManager
import com.moengage.cards.core.internal.repository.remote.RemoteRepositoryImpl
import com.moengage.core.internal.CoreInternalHelper
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.getApplicationContext
import java.util.concurrent.ConcurrentHashMap

internal object CardInstanceProvider {

    /**
     * Nothing in this object removes entries, so each instance's cache stays in the map once
     * created.
     */
    private val caches: MutableMap<String, CardCache> = ConcurrentHashMap()

    internal fun getCacheForInstance(sdkInstance: SdkInstance): CardCache = caches[sdkInstance.instanceMeta.instanceId] ?: run {
        synchronized(CardInstanceProvider::class.java) {
            // Checking again inside the lock means that when two threads miss the same id, the
            // second one reuses the first one's cache instead of replacing it.
            val cache = caches[sdkInstance.instanceMeta.instanceId] ?: CardCache()
            caches[sdkInstance.instanceMeta.instanceId] = cache
            return cache
        }
    }

    val controllerCache: MutableMap<String, CardController> = ConcurrentHashMap()

    internal fun getControllerForInstance(sdkInstance: SdkInstance): CardController {
        return controllerCache[sdkInstance.instanceMeta.instanceId] ?: run {
            synchronized(CardInstanceProvider::class.java) {
                val controller = controllerCache[sdkInstance.instanceMeta.instanceId]
                    ?: CardController(sdkInstance)
                controllerCache[sdkInstance.instanceMeta.instanceId] = controller
                controller
            }
        }
    }

    /**
     * Creates a new repository on each call, so it is only reached through the cached getter
     * below. Both parts get the application context derived from the given context.
     */
    private fun getRepository(
        context: Context,
        sdkInstance: SdkInstance
    ): CardRepository {
        val applicationContext = getApplicationContext(context)
        return CardRepository(
            remoteRepository = RemoteRepositoryImpl(
                ApiManager(
                    sdkInstance,
                    CoreInternalHelper.getInterceptorRequestHandlers(
                        applicationContext,
                        sdkInstance
                    )
                ), sdkInstance
            ),
            localRepository = LocalRepositoryImpl(applicationContext, sdkInstance),
            sdkInstance = sdkInstance
        )
    }

    private val repositoryCache: MutableMap<String, CardRepository> = ConcurrentHashMap()

    /**
     * Only the first call for an instance id uses the context; later calls return the stored
     * repository whatever context is passed.
     */
    fun getRepositoryForInstance(
        context: Context,
        sdkInstance: SdkInstance
    ): CardRepository = repositoryCache[sdkInstance.instanceMeta.instanceId] ?: run {
        synchronized(CardInstanceProvider::class.java) {
            val repository =
                repositoryCache[sdkInstance.instanceMeta.instanceId]
                    ?: getRepository(context, sdkInstance)
            repositoryCache[sdkInstance.instanceMeta.instanceId] = repository
            return repository
        }
    }
}
