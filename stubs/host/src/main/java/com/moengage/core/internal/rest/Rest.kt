/* Stand-in for the host SDK (not the real one): POSTs JSON over HTTP to the instance's base URL. */
package com.moengage.core.internal.rest

import android.net.Uri
import com.moengage.core.internal.model.SdkInstance
import java.net.HttpURLConnection
import java.net.URL

sealed class NetworkResponse

class ResponseSuccess(val data: String) : NetworkResponse()

class ResponseFailure(val code: Int, val body: String) : NetworkResponse()

data class Request(val uri: Uri, val headers: Map<String, String>, val body: String)

fun interface InterceptorRequestHandler {
    fun intercept(request: Request): Request
}

object RestUtils {
    fun getBaseUriBuilder(sdkInstance: SdkInstance): Uri.Builder =
        Uri.parse(sdkInstance.initConfig.networkRequestConfig.domainConfig.baseUrl).buildUpon()
}

class RequestBuilder(private val uri: Uri) {
    private var body = ""

    fun addBody(body: String) = apply { this.body = body }

    fun build() = Request(uri, mapOf("Content-Type" to "application/json"), body)
}

class RestClient(private val request: Request, private val interceptors: List<InterceptorRequestHandler>) {

    fun executeRequest(): NetworkResponse {
        val finalRequest = interceptors.fold(request) { current, handler -> handler.intercept(current) }
        return try {
            val connection = URL(finalRequest.uri.toString()).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            finalRequest.headers.forEach { (key, value) -> connection.setRequestProperty(key, value) }
            connection.outputStream.use { it.write(finalRequest.body.toByteArray()) }
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
            connection.disconnect()
            if (code in 200..299) ResponseSuccess(text) else ResponseFailure(code, text)
        } catch (e: Exception) {
            ResponseFailure(-1, e.toString())
        }
    }
}
