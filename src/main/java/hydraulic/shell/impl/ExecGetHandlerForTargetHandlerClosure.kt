/*
 * Copies a stream to standard output, then flushes standard output.
 */
package hydraulic.shell.impl

import java.io.InputStream

internal object ExecGetHandlerForTargetHandlerClosure : (InputStream) -> Unit {
    override fun invoke(stream: InputStream) {
        stream.copyTo(System.out)
        System.out.flush()
    }
}
