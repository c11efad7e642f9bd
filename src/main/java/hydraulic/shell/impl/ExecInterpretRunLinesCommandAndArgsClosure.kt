/*
 * Removes one matching pair of enclosing single or double quotes from a word.
 */
package hydraulic.shell.impl

internal object ExecInterpretRunLinesCommandAndArgsClosure : (String) -> String {
    override fun invoke(word: String): String =
        if (word.length >= 2 && word[0] in "\"'" && word.last() == word[0]) word.substring(1, word.lastIndex) else word
}
