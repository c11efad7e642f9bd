/*
 * Holds a started process's output streams, exit-code future, kill callback and command text.
 */
package hydraulic.shell.impl

import java.io.InputStream
import java.util.concurrent.CompletableFuture

internal class ExecState(
    val stdOut: InputStream?,
    val stdErr: InputStream,
    val future: CompletableFuture<Int>,
    val destroy: () -> Unit,
    val cmdAsString: String
)
