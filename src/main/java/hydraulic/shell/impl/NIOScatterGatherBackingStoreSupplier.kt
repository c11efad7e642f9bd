/*
 * Hands out file-backed stores placed beside the destination and closes them together: get builds
 * each on a hidden, numbered fragment file and records it in a concurrent queue, and close closes
 * every recorded store, deleting its file.
 */
package hydraulic.shell.impl

import java.nio.file.Path
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger

import org.apache.commons.compress.parallel.ScatterGatherBackingStore
import org.apache.commons.compress.parallel.ScatterGatherBackingStoreSupplier

/**
 * A [ScatterGatherBackingStoreSupplier] which hands out [NIOScatterGatherBackingStore] instances.
 */
internal class NIOScatterGatherBackingStoreSupplier(
  private val destination: Path
) : ScatterGatherBackingStoreSupplier, AutoCloseable {
  private val count = AtomicInteger()
  private val streams = ConcurrentLinkedQueue<NIOScatterGatherBackingStore>()

  override fun get(): ScatterGatherBackingStore {
    // For destination out/app.zip, the first call yields out/.app.zip-fragment-1, and the second
    // yields fragment-2.
    val tempFile = destination.parent.resolve(".${destination.fileName}-fragment-${count.incrementAndGet()}")
    val value = NIOScatterGatherBackingStore(tempFile)
    streams.add(value)
    return value
  }

  override fun close() {
    streams.forEach(NIOScatterGatherBackingStore::close)
  }
}
