/*
 * Stand-in for the core SDK's HTTP client: sends a module's JSON requests to the campaign server at the
 * base URL of the core's settings, over HttpURLConnection, after the core's request interceptors.
 */
package com.moengage.core.internal.rest

import kotlinx.serialization.json.JsonObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * One HTTP request as the interceptors see it: [path] is relative to the client's base URL.
 */
public class RestRequest(
    public val path: String,
    public val body: JsonObject? = null,
    public val method: String = if (body == null) "GET" else "POST",
    public val headers: MutableMap<String, String> = mutableMapOf()
)

/**
 * A hook of the core that sees (and may change or replace) each request before it is sent.
 */
public fun interface Interceptor {
    public fun intercept(request: RestRequest): RestRequest
}

/**
 * Sends requests to [baseUrl]. A 2xx reply gives [ResponseSuccess] with its body; any other status gives
 * [ResponseFailure] with the status and the error body; a server that cannot be reached gives
 * [ResponseFailure] with code -1.
 */
public class RestClient(
    private val baseUrl: String,
    private val interceptors: List<Interceptor> = emptyList()
) {

    public fun execute(request: RestRequest): NetworkResponse {
        val finalRequest = interceptors.fold(request) { r, interceptor -> interceptor.intercept(r) }
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(baseUrl.trimEnd('/') + "/" + finalRequest.path.trimStart('/')).openConnection()
                as HttpURLConnection).apply {
                requestMethod = finalRequest.method
                connectTimeout = TIMEOUT_MILLIS
                readTimeout = TIMEOUT_MILLIS
                setRequestProperty("Accept", "application/json")
                finalRequest.headers.forEach { (name, value) -> setRequestProperty(name, value) }
            }
            finalRequest.body?.let { body ->
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.use { it.readBytes().decodeToString() } ?: ""
            if (code in 200..299) ResponseSuccess(text) else ResponseFailure(code, text)
        } catch (e: Exception) {
            ResponseFailure(-1, e.toString())
        } finally {
            connection?.disconnect()
        }
    }

    private companion object {
        const val TIMEOUT_MILLIS = 10_000
    }
}
