/* Stand-in for the host SDK (not the real one): time, JSON, context and device helpers. */
package com.moengage.core.internal.utils

import android.content.Context
import android.content.res.Configuration
import android.net.Uri
import android.webkit.CookieManager
import com.moengage.core.internal.global.GlobalResources
import com.moengage.core.internal.model.DomainConfig
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.ViewDimension
import com.moengage.core.model.AccountMeta
import kotlinx.serialization.json.Json
import org.json.JSONArray
import org.json.JSONObject

fun currentMillis(): Long = System.currentTimeMillis()

fun currentSeconds(): Long = System.currentTimeMillis() / 1000

fun accountMetaForInstance(sdkInstance: SdkInstance) = AccountMeta(sdkInstance.instanceMeta.instanceId)

fun getApplicationContext(context: Context): Context = context.applicationContext ?: context

private val defaultJson = Json { ignoreUnknownKeys = true }

fun getDefaultJsonSerializer(): Json = defaultJson

fun jsonArrayToStringSet(jsonArray: JSONArray): Set<String> =
    (0 until jsonArray.length()).mapTo(LinkedHashSet()) { jsonArray.getString(it) }

/** A relative url is resolved against the domain's base URL; an absolute one is kept. */
fun getUrlWithMappedDomain(domainConfig: DomainConfig, url: String): String =
    if (Uri.parse(url).scheme != null) url else Uri.parse(domainConfig.baseUrl).buildUpon().appendEncodedPath(url.trimStart('/')).build().toString()

object CoreUtils {
    fun accountMetaForInstance(sdkInstance: SdkInstance) = com.moengage.core.internal.utils.accountMetaForInstance(sdkInstance)

    fun postOnMainThread(block: () -> Unit) {
        GlobalResources.mainThread.post(block)
    }

    fun jsonToMap(json: JSONObject?): Map<String, Any> {
        json ?: return emptyMap()
        val map = LinkedHashMap<String, Any>()
        json.keys().forEach { key -> json.get(key).takeIf { it != JSONObject.NULL }?.let { map[key] = it } }
        return map
    }

    fun buildEncodedDeepLinkUriFromString(url: String, kvPairs: Map<String, Any>): Uri {
        val builder = Uri.parse(url).buildUpon()
        kvPairs.forEach { (key, value) -> builder.appendQueryParameter(key, value.toString()) }
        return builder.build()
    }

    fun canUseWebView(context: Context): Boolean = try {
        CookieManager.getInstance()
        true
    } catch (t: Throwable) {
        false
    }

    fun getApplicationContext(context: Context): Context = com.moengage.core.internal.utils.getApplicationContext(context)

    fun isGif(url: String): Boolean = Uri.parse(url).lastPathSegment?.endsWith(".gif", ignoreCase = true) == true

    fun hasGifSupport(): Boolean = try {
        Class.forName("com.bumptech.glide.Glide")
        true
    } catch (t: Throwable) {
        false
    }

    fun getDeviceDimensions(context: Context): ViewDimension =
        context.resources.displayMetrics.let { ViewDimension(it.widthPixels, it.heightPixels) }

    fun transformToPx(context: Context, dp: Double): Int = (dp * context.resources.displayMetrics.density).toInt()

    fun isTablet(context: Context): Boolean =
        (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >=
            Configuration.SCREENLAYOUT_SIZE_LARGE

    fun isLandscapeMode(context: Context): Boolean =
        context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
}
