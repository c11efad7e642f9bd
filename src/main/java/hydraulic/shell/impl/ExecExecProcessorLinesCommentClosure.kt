/*
 * Turns a line starting with # into an empty line.
 */
package hydraulic.shell.impl

internal object ExecExecProcessorLinesCommentClosure : (String) -> String {
    override fun invoke(line: String): String = if (line.startsWith('#')) "" else line
}
