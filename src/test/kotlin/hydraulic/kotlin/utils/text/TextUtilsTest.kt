/*
 * Checks the text helpers against exact expected outputs: casing detection and conversion, line
 * handling, quoting, truncation, hex output, arrow splitting and regex group replacement.
 */
package hydraulic.kotlin.utils.text

import hydraulic.kotlin.utils.text.CasingStyle.*
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class TextUtilsTest {
    @Test
    fun `detect finds each style, declaration order deciding overlaps`() {
        assertEquals(CAMEL_CASE, CasingStyle.detect("parseHttp"))
        assertEquals(PASCAL_CASE, CasingStyle.detect("ParseHttp"))
        assertEquals(NATURAL_TITLE_CASE, CasingStyle.detect("Parse HTTP Request"))
        assertEquals(KEBAB_CASE, CasingStyle.detect("parse-http"))
        assertEquals(NATURAL_CASE, CasingStyle.detect("Parse http request"))
        // "Id" and "abc" each fit several styles, so these pin which one declaration order picks.
        assertEquals(PASCAL_CASE, CasingStyle.detect("Id"))
        assertEquals(KEBAB_CASE, CasingStyle.detect("abc"))
        // Underscores fit no style, so detection fails.
        assertThrows<IllegalArgumentException> { CasingStyle.detect("snake_case") }
    }

    @Test
    fun `converting between styles keeps acronyms`() {
        // The acronym HTTP stays one word through the split and every join below.
        val words = CAMEL_CASE.split("parseHTTPRequest")
        assertEquals("ParseHTTPRequest", PASCAL_CASE.join(words))
        assertEquals("Parse HTTP Request", NATURAL_TITLE_CASE.join(words))
        assertEquals("Parse HTTP request", NATURAL_CASE.join(words))
        assertEquals("parse-http-request", KEBAB_CASE.join(words))
        assertEquals("myXmlFile", CAMEL_CASE.join(KEBAB_CASE.split("my-xml-file")))
        // NATURAL_CASE lowercases the single capital A, unlike HTTP above.
        assertEquals("Get a value", NATURAL_CASE.join(CAMEL_CASE.split("getAValue")))
    }

    @Test
    fun `line helpers`() {
        // Both CRLF and LF end a line, and the trailing newline leaves an empty last element.
        assertEquals(listOf("a", "b", ""), "a\r\nb\n".splitToLineList())
        assertEquals("- 1\n- 2\n", listOf(1, 2).joinToLines(prefix = "- ", separator = "\n"))
        assertEquals("a${System.lineSeparator()}b${System.lineSeparator()}", "b\na".sortLines())
        assertEquals("a\nb", "a\r\nb".toUNIXLineEndings())
        // The results fit the zero-based index of the first differing line, or -1 when none
        // differs: "a" and "a\n" differ at index 1.
        assertEquals(1, "a\nb".compareLines("a\nc"))
        assertEquals(1, "a".compareLines("a\n"))
        assertEquals(-1, "a\nb".compareLines("a\nb"))
        assertEquals("  • x\n  • y\n", listOf("x", "y").bulletedList(separator = "\n", indent = 2))
    }

    @Test
    fun `quoting and truncation`() {
        assertEquals(
            listOf("a" to null, "b c" to '"', "d'e" to null, "it\"s" to '\''),
            """a "b c" d\'e 'it"s'""".splitQuoted().toList()
        )
        assertEquals(listOf("a", "\"b c\"", "d\\\"e"), """a "b c" d\"e""".splitAroundQuotes())
        assertEquals("\"a \\\"b\"", "a \"b".maybeQuote())
        assertEquals("ab", "ab".maybeQuote())
        // The ellipsis counts toward the limit: 5 characters plus "…" make 6.
        assertEquals("hello…", "hello world".truncate(6))
        assertEquals("hi", "hi".truncate(6))
    }

    @Test
    fun `hex, arrows and group replacement`() {
        // Each byte becomes two lowercase hex digits, and -1 is read unsigned as ff.
        assertEquals("000fff", byteArrayOf(0, 15, -1).toHexString())
        // Rows of 16 bytes follow an 8-digit offset, and the short row is padded to 48 columns (16
        // × 3) so the bar lines up.
        assertEquals(
            "00000000: 41 42 43 44 45 46 47 48 49 4a 4b 4c 4d 4e 4f 50 │ ABCDEFGHIJKLMNOP\n" +
                "00000010: " + "0a ".padEnd(48) + "│ .\n",
            "ABCDEFGHIJKLMNOP\n".toByteArray().toHexDump()
        )

        assertEquals("a" to "b", " a -> b ".splitArrow())
        assertEquals("a" to null, "a".splitArrow())
        assertThrows<IllegalArgumentException> { "a".splitArrow(requireBothSides = true) }
        assertThrows<IllegalArgumentException> { "a -> b -> c".splitArrow() }

        assertEquals("xaBy", Regex("(a)(b)").replaceGroupMatch("xaby", 1) { it.uppercase() })
        // Only group 1 is replaced, so the match in which it is absent, "b", stays as it is.
        assertEquals("aX", Regex("(a)|(b)").replaceGroupMatch("ab", 1) { "X" })
    }
}
