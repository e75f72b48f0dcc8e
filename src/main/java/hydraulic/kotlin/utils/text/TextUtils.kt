package hydraulic.kotlin.utils.text

/**
 * Split on newline characters, also accepting Windows-style `\r\n` line endings.
 */
fun CharSequence.splitToLineSequence(): Sequence<String> =
	splitToSequence('\n').map { it.removeSuffix("\r") }

/**
 * Split on newline characters, also accepting Windows-style `\r\n` line endings.
 */
fun CharSequence.splitToLineList(): List<String> = splitToLineSequence().toList()

/**
 * Join a list of the string representations of all the elements, separated by [separator],
 * including an ending separator character after the last item.
 * This is suitable for joining the lines that would make up e.g. the
 * contents of a textfile.
 */
fun <T> Iterable<T>.joinToLines(
	prefix: String = "",
	separator: String = System.lineSeparator(),
	transform: (T) -> String = { it.toString() }
): String {
	// The trailing separator means an empty receiver still yields one separator.
	return joinToString(
		separator = separator,
		transform = { prefix + transform(it) }
	) + separator
}

/**
 * Join a sequence of the string representations of all the elements, separated by [separator],
 * including an ending separator character after the last item.
 * This is suitable for joining the lines that would make up e.g. the
 * contents of a textfile.
 */
fun <T> Sequence<T>.joinToLines(
	prefix: String = "",
	separator: String = System.lineSeparator(),
	transform: (T) -> String = { it.toString() }
): String {
	return joinToString(
		separator = separator,
		transform = { prefix + transform(it) }
	) + separator
}


/**
 * Create a simple bullet list by converting each item to a string and prefixing a bullet.
 * @param separator Defaults to the default line separator for this platform.
 * @param bullet Defaults to the bullet character "•" (U+2022).
 */
fun <T> Iterable<T>.bulletedList(
	separator: String = System.lineSeparator(),
	indent: Int = 0,
	bullet: String = "•",
	transform: (T) -> String = { it.toString() }
): String =
    joinToLines(separator = separator, prefix = " ".repeat(indent) + bullet + " ", transform = transform)


/**
 * Split a string by words, respecting quotes.
 *
 * Items ending in backslashes or quotes will always be used as part of the string.
 *
 * The characters in [escapableChars] can be escaped using a backslash. Any
 * backslash that precedes a character not in this set will not drop it and instead be included
 * in the output string.
 */
fun String.splitQuoted(): Sequence<Pair<String, Char?>> {
    // Only a literal space separates tokens; tabs and other whitespace inside the trimmed string
    // are copied into the token.
    val s = this.trim()
    val lastIndex = s.lastIndex
    
    return sequence {
        val buffer = StringBuilder()
        var currentlyIn: Char? = null
        var prevClosedQuoteChar: Char? = null
        
        /** @param shouldReset If true, clears [buffer] and the last closed quote after yielding. */
        suspend fun SequenceScope<Pair<String, Char?>>.return_(shouldReset: Boolean) {
            // Blank buffers are dropped, so an empty or all-space quoted string such as "" or ' '
            // yields nothing.
            val str = buffer.toString().takeUnless(String::isBlank)
            // The pair's second value is the quote character that last closed inside this token,
            // or null if no quote closed; it is reset only at a separating space.
            if (str != null) yield(str to prevClosedQuoteChar)
            if (shouldReset) {
                prevClosedQuoteChar = null
                buffer.clear()
            }
        }
        
        var i = 0
        while (i <= lastIndex) {
            when {
                s[i] == ' ' && currentlyIn == null -> {
                    return_(shouldReset = true)
                }
                (s[i] == '"' || s[i] == '\'') && currentlyIn == null -> {
                    // If we're not in quotes and we found the start, enter quotes.
                    // Don't append this quote as it was used for quoting a string.
                    currentlyIn = s[i]
                }
                (s[i] == '"' || s[i] == '\'') && currentlyIn == s[i] -> {
                    // If we are currently in quotes and we found the matching quote, exit quotes.
                    prevClosedQuoteChar = currentlyIn
                    // A quote of the other kind while inside quotes falls through to the else
                    // branch and is kept, so "it's" yields it's.
                    currentlyIn = null
                }
                // The bounds check lets a trailing backslash be copied literally. Example: a "b c"
                // d\'e yields (a, null), (b c, '"'), (d'e, null).
                s[i] == '\\' && (i != lastIndex) && s[i + 1] in escapableChars -> {
                    // Escape character, don't include it in the output but also don't use it for contextual quoting.
                    // Next character is escapable, so do not use it for contextual stuff.
                    buffer.append(s[++i])
                }
                else ->
                    // Otherwise, copy over the char.
                    buffer.append(s[i])
            }
            // After an escape, i already points at the escaped char, so this step moves past it.
            i += 1
        }
        
        /* If we're left with a partially-finished string, return whatever we have. */
        return_(shouldReset = false)
    }
}

/**
 * Only these characters can follow an escaping backslash; before any other character the backslash
 * is kept as text.
 */
private val escapableChars = setOf('"', '\'', '\\')

fun String.splitAroundQuotes(): List<String> {
    val s = this.trim()
    val lastIndex = s.lastIndex
    val result = mutableListOf<String>()

    val buffer = StringBuilder()
    var currentlyIn: Char? = null

    fun return_(shouldReset: Boolean) {
        val str = buffer.toString().takeUnless(String::isBlank)
        if (str != null) result += str
        if (shouldReset) {
            buffer.clear()
        }
    }

    var i = 0
    // Unlike splitQuoted, quotes and escaping backslashes stay in the output. Example: a "b c"
    // yields [a, "b c"].
    while (i <= lastIndex) {
        when {
            s[i] == ' ' && currentlyIn == null -> {
                // Return the previous substring, then start appending after this char.
                return_(shouldReset = true)
                i += 1
                // Skips the shared append below, so separating spaces never enter a token.
                continue // Don't include the space in final string.
            }
            (s[i] == '"' || s[i] == '\'') && currentlyIn == null -> {
                // If we're not in quotes and we found the start, enter quotes.
                currentlyIn = s[i]
            }
            (s[i] == '"' || s[i] == '\'') && currentlyIn == s[i] -> {
                // If we are currently in quotes and we found the matching quote, exit quotes.
                currentlyIn = null
            }
            s[i] == '\\' && (i != lastIndex) && s[i + 1] in escapableChars -> {
                /* Escape character that can cause quotes, don't escape it but include it
                in the current buffer. */
                buffer.append('\\')
                // Advancing here makes the shared append add the escaped char, so an escaped quote
                // never changes the quoting state.
                i += 1
            }
            else -> {}
        }
        // Copy over the char, quotes included.
        buffer.append(s[i])

        i += 1
    }
    // Return whatever we have last.
    return_(shouldReset = false)

    return result
}

fun String.maybeQuote(
	quoteChar: Char = '"',
	charsThatNeedQuoting: String = " ",
	escape: Char = '\\'
): String {
	// An empty charsThatNeedQuoting always returns the string unchanged.
	if (charsThatNeedQuoting.none { it in this }) return this
	// Only the quote char is escaped. Example: a "b becomes "a \"b".
	return "$quoteChar${replace(quoteChar.toString(), "$escape$quoteChar")}$quoteChar"
}


// region [String] Truncation
/**
 * If this string is longer than [toLength], will trim to exactly that length and return the result
 * of trimming again and appending "…".
 */
fun String.truncate(toLength: Int, ellipsis: String = "…"): String {
	return if (length > toLength) {
		// Trimming can make the result shorter than toLength plus the ellipsis. Example: "hello
		// world".truncate(6) gives "hello…".
		substring(0, toLength).trim() + ellipsis
	} else this
}
// endregion


// region ByteArray.hex[Printer]
/**
 * Returns a printable hex representation of this array of bytes. Leading zeros are included.
 */
fun ByteArray.toHexString(): String =
	joinToString("") { String.format("%02x", it) }

/**
 * Returns a hex dump of bytes for human viewing.
 */
fun ByteArray.toHexDump(): String {
	val iterator = this.iterator()
	val hexChars = StringBuilder()
	val textChars = StringBuilder()
	val dump = StringBuilder()
	var charCount = 0
	var offset = 0
	while (iterator.hasNext()) {
		val byte = iterator.nextByte()
		hexChars.append(String.format("%02x ", byte))
		// Byte is signed, so bytes 0x80 and above also compare below 32 and print as ".".
		if (byte < 32) {
			textChars.append(".")
		} else {
			textChars.append(String.format("%c", byte))
		}
		
		charCount++
		if (charCount >= 16) {
			appendHexDumpLine(offset, dump, hexChars, textChars)
			hexChars.clear()
			textChars.clear()
			charCount = 0
			offset += 16
		}
	}
	
	if (charCount > 0) {
		// Flushes a final partial row of fewer than 16 bytes. An empty array gives an empty
		// string.
		appendHexDumpLine(offset, dump, hexChars, textChars)
	}
	
	return dump.toString()
}

private fun appendHexDumpLine(
	offset: Int,
	dump: StringBuilder,
	hexChars: StringBuilder,
	textChars: StringBuilder
) {
	// Each byte takes 3 hex chars, so padding to 48 keeps the text column aligned on a short last
	// row.
	dump
		.append(String.format("%08x", offset)).append(": ")
		.append(String.format("%-48s", hexChars))
		.append("│ ").append(textChars)
		.append("\n")
}
// endregion


/**
 * Sort the lines of the receiver, returning a new line-delimited string.
 */
fun String.sortLines(): String = splitToLineSequence().sorted().asIterable().joinToLines()

/** Convert Windows line-endings (`\r\n`) to UNIX-style (`\n`). */
fun CharSequence.toUNIXLineEndings(): String = filterNot { it == '\r' }.toString()

/**
 * Iterate the lines in this string and return the index of the first that differs between the two
 * strings or -1 if they're all equal.
 */
fun String.compareLines(other: String): Int {
	val lines = splitToLineSequence().iterator()
	val otherLines = other.splitToLineSequence().iterator()
	var i = 0
	while (lines.hasNext() && otherLines.hasNext()) {
		if (lines.next() != otherLines.next()) return i
		i++
	}
	// When one side has extra lines, the result is the index of the first extra line. "a" against
	// "a\n" gives 1, because the trailing newline adds an empty line.
	if (lines.hasNext() != otherLines.hasNext()) return i
	return -1
}

/**
 * Calls [String.split] with ` -> ` and validates that the result is either zero or one arrow
 * delimited strings and trims the strings.
 */
fun String.splitArrow(requireBothSides: Boolean = false): Pair<String, String?> {
	// The spaces around the arrow are required, so "a->b" is a single part.
	val parts = split(" -> ")
	return when (parts.size) {
		0 -> throw IllegalArgumentException("Empty string not valid.")
		1 -> if (!requireBothSides) Pair(parts[0].trim(), null) else
			throw IllegalArgumentException("Must map one thing to another with a ->")
		2 -> parts[0].trim() to parts[1].trim()
		else -> throw IllegalArgumentException("String may not contain more than one arrow: $this")
	}
}

/**
 * Do a regex replace where, in each match, only the capture group at [groupIndex]
 * (0-based, not counting the whole match) is mapped through [transform].
 * Matches where that group didn't participate are left unchanged.
 */
fun Regex.replaceGroupMatch(string: CharSequence, groupIndex: Int, transform: (String) -> String): String =
	replace(string) { match ->
		val capture = match.groups[groupIndex + 1]
		// Group 0 is the whole match, which is why groupIndex is offset by one.
		if (capture != null) {
			val front = string.substring(match.range.first until capture.range.first)
			// The range end is inclusive, hence +1. Example: (a)(b) on "ab" with groupIndex 1 and
			// uppercase gives "aB".
			val back = string.substring(IntRange(capture.range.last + 1, match.range.last))
			front + transform(capture.value) + back
		} else {
			match.value
		}
	}

// region Casing that keeps acronyms
/** An acronym is a word of two or more characters with no lowercase letter, such as `HTTP`. */
private fun String.isAcronym(): Boolean = length >= 2 && none { it.isLowerCase() }

/** Upper-cases the first letter and lower-cases the rest, unless this is an acronym. */
fun String.capitalizeKeepingAcronym(): String =
	if (isAcronym()) this else lowercase().replaceFirstChar { it.uppercaseChar() }

fun String.lowercaseKeepingAcronym(): String = if (isAcronym()) this else lowercase()
// endregion

/**
 * Levenshtein distance: the fewest single-character insertions, deletions and substitutions that
 * turn this string into [other].
 */
fun String.editDistance(other: String): Int {
	var previous = IntArray(other.length + 1) { it }
	for (i in indices) {
		val current = IntArray(other.length + 1)
		current[0] = i + 1
		for (j in other.indices) {
			val substitution = previous[j] + if (this[i] == other[j]) 0 else 1
			current[j + 1] = minOf(substitution, previous[j + 1] + 1, current[j] + 1)
		}
		previous = current
	}
	return previous[other.length]
}
