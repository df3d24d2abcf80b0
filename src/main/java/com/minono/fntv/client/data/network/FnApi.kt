/*
 * Sends blocking HTTP calls to the signed-in server with the account's token in the Authorization
 * header, and maps JSON both ways with one shared Jackson mapper. open builds and sends any
 * request; send builds the API address from the stored base URL and turns a non-2xx status into an
 * IOException; get and post decode the body of send into the requested type. stream returns a raw
 * body for absolute URLs without checking the status.
 */
package com.minono.fntv.client.data.network

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.minono.fntv.client.data.store.AccountDataCache
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/** The media server's API: JSON over HTTP under /v/api/v1, signed with the account's token. */
object FnApi {
    /**
     * Unknown JSON fields are ignored, so extra server fields do not break decoding; UpdateManager
     * also reads its feed with this mapper.
     */
    val mapper = jacksonObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    /**
     * NORMAL redirect policy follows redirects except from https to http.
     */
    private val client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()

    /**
     * A ByteArray body is sent unchanged, any other non-null body is sent as JSON, and null sends
     * no body.
     */
    fun <T> open(method: String, url: String, body: Any?, handler: HttpResponse.BodyHandler<T>): HttpResponse<T> {
        val bytes = body as? ByteArray ?: body?.let { mapper.writeValueAsBytes(it) }
        val request = HttpRequest.newBuilder(URI(url))
            .method(method, bytes?.let { HttpRequest.BodyPublishers.ofByteArray(it) } ?: HttpRequest.BodyPublishers.noBody())
            .header("Authorization", AccountDataCache.token)
            .build()
        // Blocks the calling thread until the whole response arrives, and throws IOException or
        // InterruptedException on failure.
        return client.send(request, handler)
    }

    /** Sends one call and returns the body; a refused call throws with the server's reason. */
    fun send(method: String, path: String, body: Any? = null): ByteArray {
        val response = open(method, AccountDataCache.getFnOfficialBaseUrl() + "/v/api/v1" + path, body, HttpResponse.BodyHandlers.ofByteArray())
        if (response.statusCode() !in 200..299) {
            // Takes the reason from the body's "msg" field. A body that is not JSON, or has no
            // msg, throws inside runCatching and falls back to "HTTP" plus the status code.
            val reason = runCatching { mapper.readTree(response.body())["msg"].asText() }.getOrNull()
            throw IOException(reason ?: "HTTP ${response.statusCode()}")
        }
        return response.body()
    }

    /**
     * The status is not checked here, and the caller must close the returned stream.
     */
    fun stream(url: String): HttpResponse<InputStream> = open("GET", url, null, HttpResponse.BodyHandlers.ofInputStream())

    /**
     * Reified, so the target type reaches Jackson; a body that does not fit the type throws a
     * Jackson exception.
     */
    inline fun <reified T> get(path: String): T = mapper.readValue(send("GET", path))

    inline fun <reified T> post(path: String, body: Any? = null): T = mapper.readValue(send("POST", path, body))
}
