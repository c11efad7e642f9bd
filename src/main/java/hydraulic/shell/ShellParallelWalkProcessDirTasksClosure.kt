/*
 * Returns the given future unchanged as its completion stage, without adding any steps or waiting
 * on it.
 */
package hydraulic.shell

import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage

internal object ShellParallelWalkProcessDirTasksClosure : (CompletableFuture<Void>) -> CompletionStage<Void> {
    override fun invoke(future: CompletableFuture<Void>): CompletionStage<Void> {
        return future
    }
}
