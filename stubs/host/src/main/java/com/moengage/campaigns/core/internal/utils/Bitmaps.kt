/* Stand-in for the host SDK's campaigns module (not the real one): downloads and decodes an image. */
package com.moengage.campaigns.core.internal.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.moengage.core.internal.model.DomainConfig
import com.moengage.core.internal.utils.getUrlWithMappedDomain
import java.net.HttpURLConnection
import java.net.URL

fun fetchBitmap(domainConfig: DomainConfig, url: String): Bitmap? = try {
    val connection = URL(getUrlWithMappedDomain(domainConfig, url)).openConnection() as HttpURLConnection
    try {
        if (connection.responseCode == 200) connection.inputStream.use { BitmapFactory.decodeStream(it) } else null
    } finally {
        connection.disconnect()
    }
} catch (e: Exception) {
    null
}
