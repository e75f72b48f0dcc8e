/*
 * Converts identifiers between casing styles. Each constant splits a string of its style into
 * words, joins a word list back into that style, and tests a string against its style with a
 * regex. detect returns the first constant, in declaration order, whose match succeeds, so order
 * settles overlaps: "Name" fits both PASCAL_CASE and NATURAL_TITLE_CASE and is reported as
 * PASCAL_CASE.
 */
package hydraulic.kotlin.utils.text

/**
 * Supported key casing styles
 */
enum class CasingStyle {
    /**
     * Capitalize every word, except the first one
     */
    CAMEL_CASE {
        // Zero-width split points fall between a lowercase letter or digit and a capital, and
        // before the last capital of a run that is followed by lowercase, so "parseHTTPRequest"
        // gives parse, HTTP, Request.
        private val splitRegex = Regex("(?<=[a-z0-9])(?=[A-Z])" + "|" + "(?<=[A-Z])(?=[A-Z][a-z0-9])")

        // A lowercase start and at least one capital are required, so a single lowercase word such
        // as "name" fails here and detect reports it as KEBAB_CASE.
        private val matchRegex = Regex("[a-z]+([A-Z][a-z0-9]*)+")

        // first() throws on an empty list, and the whole first word is lowercased, so a leading
        // acronym loses its capitals.
        override fun join(words: List<String>): String =
            words.first().lowercase().let { first ->
                words.drop(1).joinToString(
                    separator = "",
                    prefix = first,
                ) { word ->
                    word.capitalizeKeepingAcronym()
                }
            }

        override fun split(word: String) = word.split(splitRegex)

        override fun match(word: String) = word.matches(matchRegex)
    },

    /**
     * Capitalize every word
     */
    PASCAL_CASE {
        private val matchRegex = Regex("([A-Z][a-z0-9]*)+")

        override fun join(words: List<String>): String =
            words.joinToString(separator = "") { word ->
                word.capitalizeKeepingAcronym()
            }

        // Splitting is the same as camel case because a leading capital adds no boundary before
        // the first word.
        override fun split(word: String) = CAMEL_CASE.split(word)

        override fun match(word: String) = word.matches(matchRegex)
    },


    /**
     * Capitalize and space every word
     */
    NATURAL_TITLE_CASE {
        // Each word is either all capitals and digits or one capital followed by lowercase letters
        // and digits, with single spaces between words.
        private val matchRegex = Regex("([A-Z0-9]+|[A-Z][a-z0-9]*)( ([A-Z0-9]+|[A-Z][a-z0-9]*))*")

        override fun join(words: List<String>): String =
            words.joinToString(separator = " ") { word ->
                word.capitalizeKeepingAcronym()
            }

        override fun split(word: String) = word.split(" ")

        override fun match(word: String) = word.matches(matchRegex)
    },

    /**
     * Kebab case
     */
    KEBAB_CASE {
        private val matchRegex = Regex("[a-z][a-z0-9]*(-[a-z][a-z0-9]*)*")

        // Lowercasing runs after the join, so every word, acronyms included, comes out lowercase.
        override fun join(words: List<String>): String =
            words.joinToString(separator = "-").lowercase()

        override fun split(word: String) = word.split("-")

        override fun match(word: String) = word.matches(matchRegex)
    },

    /**
     * Natural case
     */
    NATURAL_CASE {
        private val matchRegex = Regex("[A-Za-z0-9]+( [A-Za-z0-9]+)*")

        override fun join(words: List<String>): String {
            val result = mutableListOf<String>()

            // first() throws on an empty list.
            result += words.first().capitalizeKeepingAcronym()

            // Preserve acronyms, but lowercase everything else
            words.drop(1).forEach { word ->
                result += word.lowercaseKeepingAcronym()
            }

            return result.joinToString(separator = " ")
        }

        override fun split(word: String) = word.split(" ")

        override fun match(word: String) = word.matches(matchRegex)
    };

    abstract fun join(words: List<String>): String

    abstract fun split(word: String): List<String>

    abstract fun match(word: String): Boolean

    /**
     * detect throws when no style matches, for example "snake_case", because no pattern allows
     * underscores.
     */
    companion object {

        /**
         * Given a string, will attempt to detect its case style
         * Only works on one-word strings without casing prefixes/suffixes
         *
         * @param string
         * @throws IllegalArgumentException If the string could not be detected
         */
        fun detect(string: String): CasingStyle =
            values().firstOrNull { casingStyle ->
                casingStyle.match(string)
            }
                ?: throw IllegalArgumentException("Could not detect casing style of word: '$string'")

    }
}
