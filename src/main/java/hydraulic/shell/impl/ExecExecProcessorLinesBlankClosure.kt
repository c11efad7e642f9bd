/*
 * Returns true for a line that is empty or only whitespace.
 */
package hydraulic.shell.impl

internal object ExecExecProcessorLinesBlankClosure : (String) -> Boolean {
    override fun invoke(line: String): Boolean = line.isBlank()
}
