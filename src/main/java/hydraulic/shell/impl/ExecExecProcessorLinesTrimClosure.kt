/*
 * Strips leading and trailing whitespace from one line of text.
 */
package hydraulic.shell.impl

internal object ExecExecProcessorLinesTrimClosure : (String) -> String {
    override fun invoke(line: String): String = line.trim()
}
