/*
 * Keeps card bitmaps in two layers: a memory LRU keyed by url, and PNG files under the app cache
 * directory, split per SDK instance and per card. cacheImage fills both layers, and each getter
 * reads only one, so callers choose the lookup order.
 */
package com.moengage.cards.ui.internal

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import com.moengage.core.internal.model.SdkInstance
import java.io.File

/**
 * Card images of one SDK instance, in memory by url and on disk by card id and url.
 */
internal class ImageCache(context: Context, sdkInstance: SdkInstance) {

    /**
     * Capacity is an eighth of the maximum heap in KB, so a 256 MB heap allows 32768 KB of
     * bitmaps.
     */
    private val memoryCache = object : LruCache<String, Bitmap>(
        (Runtime.getRuntime().maxMemory() / 1024 / 8).toInt()
    ) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
    }

    private val directory = File(context.cacheDir, "moe_cards_images/${sdkInstance.instanceMeta.instanceId}")

    /**
     * Each card gets its own subfolder, and the file is named by the url's hashCode.
     */
    private fun fileFor(cardId: String, url: String) = File(File(directory, cardId), url.hashCode().toString())

    fun getImageFromInMemoryCache(url: String): Bitmap? = memoryCache.get(url)

    fun getImageFromFileCache(cardId: String, url: String): Bitmap? =
        fileFor(cardId, url).takeIf { it.exists() }?.let { BitmapFactory.decodeFile(it.absolutePath) }

    /**
     * Calls on one instance run one at a time, so two writes never overlap.
     */
    @Synchronized
    fun cacheImage(url: String, bitmap: Bitmap, cardId: String) {
        memoryCache.put(url, bitmap)
        val file = fileFor(cardId, url)
        file.parentFile?.mkdirs()
        // PNG is lossless, so the quality value of 100 does not change the output.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
