/*
 * Tests ExtendedNoSuchFileException's message, directory listing and closest-name guess, and
 * UserError's verify, rethrow and prettyMessage helpers.
 */
package hydraulic.utils.error

import dev.hydraulic.types.mimetyped.MimeTypedString
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class ErrorsTest {
    @Test
    fun `a missing file is reported with the reason and the nearest directory's contents`(@TempDir dir: Path) {
        Files.createFile(dir.resolve("beta.txt"))
        Files.createFile(dir.resolve("alpha.txt"))
        // An existing path passes through unchanged, and a null reason is accepted.
        assertSame(dir, ExtendedNoSuchFileException.assert(dir, null))

        val missing = dir.resolve("alpah.txt")
        val e = assertThrows<ExtendedNoSuchFileException> { ExtendedNoSuchFileException.assert(missing, "Config needs it") }
        // The reason's first letter is lowercased after "required because", so "Config" becomes
        // "config".
        val reason = "$missing, required because config needs it"
        // The listing is sorted, so alpha.txt comes before beta.txt despite the order of creation.
        assertEquals("$reason\nContents of containing directory:\n• alpha.txt\n• beta.txt\n", e.message)
        // The misspelt "alpah.txt" is matched to its nearest existing name.
        assertEquals("alpha.txt", e.mostSimilarFileName)

        // Once the containing directory is outside the allowed set, the listing is left out of the
        // message.
        e.parentsInWhichContentsLoggingIsOK = setOf(Files.createDirectory(dir.resolve("elsewhere")))
        assertEquals(reason, e.message)
    }

    @Test
    fun `verify and verifyNotNull`() {
        UserError.verify(true, "unused")
        assertEquals("no", assertThrows<UserError> { UserError.verify(false, "no") }.message)
        assertEquals(1, UserError.verifyNotNull(1, "unused"))
        assertEquals("null", assertThrows<UserError> { UserError.verifyNotNull(null, "null") }.message)
    }

    @Test
    fun `rethrow wraps matching exceptions once and passes others through`() {
        val io = IOException("disk")
        val wrapped = assertThrows<UserError> { UserError.rethrow(IOException::class, "Could not save") { throw io } }
        assertEquals("Could not save", wrapped.message)
        assertSame(io, wrapped.cause)
        // Without a message, the cause's own message is used.
        assertEquals("disk", assertThrows<UserError> { UserError.rethrow(IOException::class) { throw io } }.message)
        // Exceptions not of the given class are not wrapped.
        assertThrows<IllegalStateException> { UserError.rethrow(IOException::class) { error("other") } }
        val user = UserError("already")
        // An existing UserError is thrown as the same object, not wrapped again.
        assertSame(user, assertThrows<UserError> { UserError.rethrow(RuntimeException::class) { throw user } })

        val classes = arrayOf(IllegalStateException::class)
        // The array adds classes to wrap, so IllegalStateException is wrapped and
        // IllegalArgumentException, which is outside it, passes through.
        assertTrue(assertThrows<UserError> { UserError.rethrow(IOException::class, classes) { error("x") } }.cause is IllegalStateException)
        assertThrows<IllegalArgumentException> { UserError.rethrow(IOException::class, classes) { throw IllegalArgumentException() } }
        assertSame(user, assertThrows<UserError> { UserError.rethrow(RuntimeException::class, classes) { throw user } })
    }

    @Test
    fun `prettyMessage is markdown only when asked`() {
        assertEquals("plain", UserError("plain").prettyMessage)
        // markdown = true turns the message into a MimeTypedString of type text/markdown.
        val pretty = UserError("*bold*", markdown = true).prettyMessage as MimeTypedString
        assertEquals("text/markdown", pretty.mimeType)
        assertEquals("*bold*", pretty.toString())
    }
}
