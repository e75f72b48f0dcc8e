/*
 * Reports an HTTP status, its URI and the response body as an IOException.
 */
package hydraulic.utils.grabbag

import java.io.IOException
import java.net.URI

class HTTPException(val statusCode: Int, val uri: URI, val body: String) : IOException("HTTP status $statusCode from $uri")
