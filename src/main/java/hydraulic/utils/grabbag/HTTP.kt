/*
 * HTTP helpers built on java.net.http share one lazily created client that follows redirects. Each
 * request gets the same headers and a 30-second timeout. URI extensions fetch a body or check
 * existence, and turn unexpected status codes into HTTPException.
 */
@file:JvmName("HTTP")

package hydraulic.utils.grabbag

import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/**
 * Read on every httpRequest call, so a change applies to all later requests.
 */
var defaultUserAgent: String = "Hydraulic Utilities"

val httpClient: HttpClient by lazy {
	HttpClient.newBuilder()
		.followRedirects(HttpClient.Redirect.NORMAL)
		.build()
}

fun httpRequest(uri: URI): HttpRequest.Builder =
	HttpRequest.newBuilder(uri)
		.header("User-Agent", defaultUserAgent)
		.header("Accept", "*/*")
		.timeout(Duration.ofSeconds(30))

fun httpRequest(uri: String): HttpRequest.Builder =
	httpRequest(URI(uri))

/**
 * Always decodes as UTF-8, whatever charset the response declares.
 */
fun URI.requestAsString(): String = String(requestAsBytes(), Charsets.UTF_8)

fun URI.requestAsBytes(): ByteArray {
	val request = httpRequest(this).build()
	val responseData = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray())
	return responseData.let {
		// Only exactly 200 succeeds; 204 or any other status throws with the body as text.
		if (it.statusCode() != 200)
			throw HTTPException(it.statusCode(), this, String(it.body(), Charsets.UTF_8))
		else
			return@let it.body()
	}
}

/**
 * Redirects are already followed, so a 301 leading to 200 gives true; statuses such as 500 throw.
 */
fun URI.exists(): Boolean = head().let { response ->
	when (response.statusCode()) {
		200 -> true
		404 -> false
		else -> throw HTTPException(response.statusCode(), this, response.body())
	}
}

fun URI.head(): HttpResponse<String> {
	val request = httpRequest(this).method("HEAD", HttpRequest.BodyPublishers.noBody()).build()
	return httpClient.send(request, HttpResponse.BodyHandlers.ofString())
}

/**
 * Keys and values are form-encoded separately, e.g. {"a b": "c&d"} gives "a+b=c%26d".
 */
fun urlEncodeMap(map: Map<String, String>): String =
	map.entries
		.map { "${URLEncoder.encode(it.key, Charsets.UTF_8)}=${URLEncoder.encode(it.value, Charsets.UTF_8)}" }
		.joinToString("&")
