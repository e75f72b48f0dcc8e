/*
 * Tests the HTTP helpers against a local HttpServer, then urlEncodeMap, and TestClock's advance on
 * every read.
 */
package hydraulic.utils.grabbag

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class GrabbagTest {
    @Test
    fun `HTTP helpers against a local server`() {
        // Port 0 on loopback takes any free port, and the real port is read back below.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        for ((path, status) in listOf("/ok" to 200, "/missing" to 404)) {
            server.createContext(path) { exchange ->
                val body = if (exchange.requestMethod == "HEAD") ByteArray(0) else "$status body".toByteArray()
                // A length of -1 tells HttpServer there is no body, as a HEAD reply needs.
                exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
        }
        server.start()
        try {
            val base = "http://${server.address.hostString}:${server.address.port}"
            assertEquals("200 body", URI("$base/ok").requestAsString())
            // A 404 throws HTTPException carrying the status and the body.
            val e = assertThrows<HTTPException> { URI("$base/missing").requestAsString() }
            assertEquals(404, e.statusCode)
            assertEquals("404 body", e.body)
            assertTrue(URI("$base/ok").exists())
            assertFalse(URI("$base/missing").exists())
        } finally {
            server.stop(0)
        }
        // A space becomes +, & becomes %26, and the pairs are joined with &.
        assertEquals("a+b=c%26d&e=f", urlEncodeMap(mapOf("a b" to "c&d", "e" to "f")))
    }

    @Test
    fun `TestClock ticks on each read`() {
        val clock = TestClock(Instant.EPOCH, Duration.ofSeconds(2), ZoneOffset.UTC)
        assertEquals(ZoneOffset.UTC, clock.zone)
        // Each read returns the time and then advances it by 2 s, giving 0, then 2, then 14 after
        // the 10 s tick.
        assertEquals(Instant.EPOCH, clock.instant())
        assertEquals(Instant.ofEpochSecond(2), clock.instant())
        clock.tick(Duration.ofSeconds(10))
        assertEquals(Instant.ofEpochSecond(14), clock.instant())
        val paris = clock.withZone(ZoneId.of("Europe/Paris"))
        assertEquals(ZoneId.of("Europe/Paris"), paris.zone)
        // The zoned copy keeps the same time, so its next read is 16.
        assertEquals(Instant.ofEpochSecond(16), paris.instant())
    }
}
