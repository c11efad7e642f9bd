package hydraulic.shell.impl

import java.io.IOException
import java.io.InputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream

/**
 * A [Thread] subclass which wraps a [PipedOutputStream] and [PipedInputStream] and connects
 * [outputHandler] to the read side of the pipe.
 */
internal class OutputHandlerThread(
  val spec: String,

  /** The full text of the command being executed */
  private val command: String,

  private val outputHandler: (InputStream) -> Unit
) : Thread() {
  /**
   * The pipe holds 8192 bytes. Writers block when it is full until the handler reads.
   */
  private val readSide = PipedInputStream(8192)
  val writeSide = PipedOutputStream(readSide)

  override fun run() {
    name = "Shell output handler $spec for $command"
    try {
      outputHandler(readSide)
    } catch (e: IOException) {
      // stream errors are ignored
    } finally {
      // Once the handler stops, both ends are closed so further writes fail instead of blocking.
      writeSide.close()
      readSide.close()
    }
  }
}
