/*
 * Loads card images off the main thread on a pool of five threads owned by each ImageLoader. Each
 * request becomes an AsyncImageLoader task. The task looks the URL up in the instance's in-memory
 * cache and the card's file cache, then downloads the bitmap and stores it in the caches. It hands
 * each bitmap to the caller's scaler, which decides how the bitmap is sized and set on the view.
 */
package com.moengage.cards.ui.internal

import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView
import com.moengage.campaigns.core.internal.utils.fetchBitmap
import com.moengage.cards.core.model.Widget
import com.moengage.core.LogLevel
import com.moengage.core.internal.executor.ExecutorServiceType
import com.moengage.core.internal.executor.getThreadFactoryForInstance
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.ViewDimension
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ImageLoader(
    private val sdkInstance: SdkInstance
) {

    private val tag = "CardsUI_3.3.1_ImageLoader"

    // Bounded thread pool for loading card images in the background.
    private val executorService: ExecutorService = run {
        // With this type fixed, the when below always yields a fixed pool of maxThreadPoolSize
        // threads; further requests wait in its queue until a thread frees up.
        val executorServiceType = ExecutorServiceType.RESTRICTED_POOL_SIZE
        val threadFactory = getThreadFactoryForInstance("CardUI-ImageLoad", sdkInstance)
        val maxThreadPoolSize = 5
        when (executorServiceType) {
            ExecutorServiceType.UNRESTRICTED_POOL_SIZE -> Executors.newCachedThreadPool(threadFactory)
            ExecutorServiceType.RESTRICTED_POOL_SIZE ->
                Executors.newFixedThreadPool(maxThreadPoolSize, threadFactory)
            ExecutorServiceType.SCHEDULED_POOL ->
                Executors.newScheduledThreadPool(maxThreadPoolSize, threadFactory)
        }
    }

    fun loadImage(
        context: Context,
        imageUrl: String,
        imageView: ImageView,
        viewDimension: ViewDimension,
        cardId: String,
        widget: Widget,
        scaler: (ImageView, Bitmap, ViewDimension, Widget) -> Unit
    ) {
        // Returns immediately; the image arrives later through scaler, which is invoked on a pool
        // thread.
        executorService.execute(
            AsyncImageLoader(
                context,
                imageUrl,
                imageView,
                viewDimension,
                cardId,
                widget,
                scaler
            )
        )
    }

    inner class AsyncImageLoader(
        private val context: Context,
        private val imageUrl: String,
        private val imageView: ImageView,
        private val viewDimension: ViewDimension,
        private val cardId: String,
        private val widget: Widget,
        private val scaler: (ImageView, Bitmap, ViewDimension, Widget) -> Unit
    ) : Runnable {

        private val tag = "CardsUI_3.3.1_AsyncImageLoader"

        override fun run() {
            try {
                val cache =
                    CardUiInstanceProvider.getImageCacheForInstance(context, sdkInstance)

                // Each cache hit is passed to scaler as soon as it is found.
                cache.getImageFromInMemoryCache(imageUrl)?.let {
                    scaler(imageView, it, viewDimension, widget)
                }

                cache.getImageFromFileCache(cardId, imageUrl)?.let {
                    scaler(imageView, it, viewDimension, widget)
                }

                val bitmap =
                    fetchBitmap(
                        sdkInstance.initConfig.networkRequestConfig.domainConfig,
                        imageUrl
                    )
                        ?: return

                // Cached under both the URL and the card id, the keys used by the two lookups
                // above.
                cache.cacheImage(imageUrl, bitmap, cardId)

                scaler(imageView, bitmap, viewDimension, widget)
            } catch (t: Throwable) {
                // Any error, including one thrown by scaler, is only logged and the task ends.
                Logger.print(LogLevel.ERROR, t) { "$tag run() : " }
            }
        }
    }
}
