/*
 * Keeps one repository, one UI cache and one image cache per SDK instance, keyed by instance id
 * and created lazily on first request. Callers across the module share these objects.
 * removeInstance drops all three together, so the next request builds fresh ones.
 */
package com.moengage.cards.ui.internal

import android.content.Context
import com.moengage.cards.ui.internal.repository.CardUiCache
import com.moengage.cards.ui.internal.repository.CardUiRepository
import com.moengage.cards.ui.internal.repository.local.LocalRepositoryImpl
import com.moengage.core.internal.cache.CachedInstanceProvider
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.CoreUtils

internal object CardUiInstanceProvider {

    private val repositoryProvider =
        CachedInstanceProvider<CardUiRepository>()

    private val cacheProvider = CachedInstanceProvider<CardUiCache>()

    private val imageCacheProvider = CachedInstanceProvider<ImageCache>()

    fun getRepositoryForInstance(
        context: Context,
        sdkInstance: SdkInstance
    ): CardUiRepository {
        // Only the first call for an instance id builds the repository; later calls return that
        // same object even if they pass a different Context.
        return repositoryProvider.getOrPut(sdkInstance.instanceMeta.instanceId) {
            CardUiRepository(
                localRepository = LocalRepositoryImpl(
                    CoreUtils.getApplicationContext(context),
                    sdkInstance
                ),
                sdkInstance = sdkInstance
            )
        }
    }

    fun getCacheForInstance(sdkInstance: SdkInstance): CardUiCache {
        return cacheProvider.getOrPut(sdkInstance.instanceMeta.instanceId) {
            // Holds the per-instance click listener that ActionHandler consults before navigating.
            CardUiCache()
        }
    }

    fun getImageCacheForInstance(
        context: Context,
        sdkInstance: SdkInstance
    ): ImageCache {
        return imageCacheProvider.getOrPut(sdkInstance.instanceMeta.instanceId) {
            ImageCache(CoreUtils.getApplicationContext(context), sdkInstance)
        }
    }

    fun removeInstance(instanceId: String) {
        repositoryProvider.removeInstance(instanceId)
        cacheProvider.removeInstance(instanceId)
        imageCacheProvider.removeInstance(instanceId)
    }
}
