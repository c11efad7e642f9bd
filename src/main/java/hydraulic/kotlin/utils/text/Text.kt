package hydraulic.kotlin.utils.text

/** Joins the items' strings, one a line, each line ending in a newline. */
fun Iterable<*>.joinToLines(): String = joinToString("") { "$it\n" }

/** Splits the text into lines at `\n` or `\r\n`. */
fun String.splitToLineSequence(): Sequence<String> = splitToSequence("\r\n", "\n")

/** Splits the text into lines at `\n` or `\r\n`. A final line break ends the last line; it starts no empty one. */
fun String.splitToLineList(): List<String> =
    splitToLineSequence().toList().let { if (it.size > 1 && it.last().isEmpty()) it.dropLast(1) else it }

/** The text cut to [maxLength] characters with the [suffix] added, or unchanged when it is no longer. */
fun String.truncate(maxLength: Int, suffix: String): String = if (length <= maxLength) this else take(maxLength) + suffix

/** Lower-case hexadecimal digits of the bytes. */
fun ByteArray.toHexString(): String = joinToString("") { "%02x".format(it) }

/**
 * Splits a command line into words at spaces outside single or double quotes. The quotes stay in the words.
 */
fun splitQuoted(line: String): List<String> {
    val words = ArrayList<String>()
    val word = StringBuilder()
    var quote: Char? = null
    for (c in line) {
        when {
            quote != null -> {
                word.append(c)
                if (c == quote) quote = null
            }
            c == '"' || c == '\'' -> {
                word.append(c)
                quote = c
            }
            c.isWhitespace() -> if (word.isNotEmpty()) {
                words += word.toString()
                word.clear()
            }
            else -> word.append(c)
        }
    }
    if (word.isNotEmpty()) words += word.toString()
    return words
}

private const val SHELL_METACHARACTERS = " \t\n\"'\\\$`|&;<>()*?[]{}~#!"

/** Single-quotes the word for a POSIX shell when it is empty or holds a space or shell metacharacter. */
fun String.maybeQuote(): String =
    if (isNotEmpty() && none { it in SHELL_METACHARACTERS }) this else "'" + replace("'", "'\\''") + "'"

/** One bulleted line per item. */
fun <T> Iterable<T>.bulletedList(transform: (T) -> String): String = joinToString("\n") { "• " + transform(it) }
