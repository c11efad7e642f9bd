/*
 * Holds a command's arguments, its stdout and stderr handlers paired with their spec strings, and
 * an optional shared return-value slot.
 */
package hydraulic.shell.impl

import java.io.InputStream
import java.util.concurrent.atomic.AtomicReference

internal class RunLine(
    val args: List<String>,
    val stdOutHandlers: List<HandlerAndSpec>,
    val stdErrHandlers: List<HandlerAndSpec>,
    val returnValue: AtomicReference<Any?>?
) {
    internal data class HandlerAndSpec(val handler: (InputStream) -> Unit, val spec: String)
}
