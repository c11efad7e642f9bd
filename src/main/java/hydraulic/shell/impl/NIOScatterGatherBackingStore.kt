/*
 * Keeps written bytes in a file at the given path: writeOut appends through a stream opened when
 * the object is built, getInputStream reads the file back, and close finishes writing and deletes
 * the file.
 */
package hydraulic.shell.impl

import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.deleteIfExists
import kotlin.io.path.inputStream

import org.apache.commons.compress.parallel.ScatterGatherBackingStore

/**
 * A [ScatterGatherBackingStore] based on file NIO operations.
 */
internal class NIOScatterGatherBackingStore(
  private val path: Path
) : ScatterGatherBackingStore {
  private val output = Files.newOutputStream(path)
  private var input: InputStream? = null
  private var closed = false

  override fun close() {
    try {
      closeForWriting()
    } finally {
      // Runs in finally so the file is deleted even when closing the output throws.
      path.deleteIfExists()
    }
    input?.close()
    input = null
  }

  override fun getInputStream(): InputStream {
    val i = path.inputStream()
    input = i
    return i
  }

  override fun writeOut(data: ByteArray, offset: Int, length: Int) {
    output.write(data, offset, length)
  }

  override fun closeForWriting() {
    if (closed) return
    output.close()
    closed = true
  }
}
