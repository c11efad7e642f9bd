/*
 * Copies a stream to the end in chunks, wrapping it in a buffer only if it isn't one already;
 * neither stream is flushed or closed.
 */
package hydraulic.shell.impl

import java.io.BufferedInputStream
import java.io.InputStream
import java.io.OutputStream

@JvmOverloads
fun InputStream.fasterTransferTo(to: OutputStream, bufferSize: Int = 1024 * 1024) {
    val buffered = if (this is BufferedInputStream)
        this
    else BufferedInputStream(this, bufferSize)
    val buffer = ByteArray(bufferSize)
    while (true) {
        val numRead = buffered.read(buffer)
        if (numRead < 0) {
            break
        }
        to.write(buffer, 0, numRead)
    }
}
