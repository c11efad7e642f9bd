package hydraulic.shell.impl

import java.io.FilterOutputStream
import java.io.OutputStream

/** Passes a remote command's output on to [out], which it never closes. */
internal class NonClosingOutputStream(out: OutputStream) : FilterOutputStream(out) {
    /**
     * Writes the whole block in one call instead of the byte-by-byte default.
     */
    override fun write(b: ByteArray, off: Int, len: Int) = out.write(b, off, len)

    /**
     * Closing only flushes; out stays open for its owner.
     */
    override fun close() = flush()
}
