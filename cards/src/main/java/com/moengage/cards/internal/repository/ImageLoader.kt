/*
 * Loads a card image on a background pool and hands it to a caller-supplied scaler. Each loadImage
 * call queues one AsyncImageLoader task, which tries the in-memory cache, then the file cache
 * keyed by card id and URL, and only then downloads the image. Only a freshly downloaded bitmap is
 * written back to the cache. If every source yields null, or any step throws, the scaler is never
 * called and the failure is only logged.
 */
package com.moengage.cards.internal.repository

import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.ViewDimension
import com.moengage.core.internal.utils.MoEUtils
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class ImageLoader {

    private val tag = "Cards_2.1.00_ImageLoader"

    /**
     * Each ImageLoader instance has its own pool, and all its loads share it. At most five images
     * are fetched at once; further tasks wait in the pool's queue.
     */
    private val executorService: ExecutorService = Executors.newFixedThreadPool(5)

    fun loadImage(
        context: Context,
        imageUrl: String,
        imageView: ImageView,
        viewDimension: ViewDimension,
        cardId: String,
        scaler: (ImageView, Bitmap, ViewDimension) -> Unit
    ) {
        // Returns at once. The scaler later runs inside run() on a pool thread, not on the
        // caller's thread.
        executorService.execute(
            AsyncImageLoader(
                context,
                imageUrl,
                imageView,
                viewDimension,
                cardId,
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
        private val scaler: (ImageView, Bitmap, ViewDimension) -> Unit
    ) :
        Runnable {

        private val tag = "Cards_2.1.00_AsyncImageLoader"

        override fun run() {
            try {

                val imageCache = ImageCache.getInstance(context)

                var bitmap: Bitmap?

                //memory check
                bitmap = imageCache.getImageFromInMemoryCache(imageUrl)
                if (bitmap != null) {
                    // The scaler returns Unit, so this return ends run() after the first source
                    // that yields a bitmap, and the later sources are skipped.
                    return scaler(imageView, bitmap, viewDimension)
                }

                //file-cache check
                bitmap = imageCache.getImageFromFileCache(cardId, imageUrl)
                if (bitmap != null) {
                    return scaler(imageView, bitmap, viewDimension)
                }

                //download image
                bitmap = MoEUtils.downloadImageBitmap(imageUrl)
                if (bitmap != null) {
                    // Caching before scaling means the next load of this URL is served from the
                    // cache instead of the network.
                    imageCache.cacheImage(imageUrl, bitmap, cardId)
                    return scaler(imageView, bitmap, viewDimension)
                }

            } catch (e: Exception) {
                // Exceptions are swallowed here, so the caller gets no signal that the image
                // failed to load.
                Logger.e("$tag run() : ", e)
            }
        }
    }
}
