package hydraulic.utils.concurrency

import org.tinylog.ThreadContext

/** Carries the logging scope (a tinylog [ThreadContext] value) from one thread to another. */
object Threading {
    private const val SCOPE = "scope"

    val currentLoggingScopeName: String? get() = ThreadContext.get(SCOPE)

    /** Runs the [block] with the logging scope set to [name], then restores the thread's own. */
    fun <T> runWithLoggingScope(name: String?, block: () -> T): T {
        val previous = ThreadContext.get(SCOPE)
        setScope(name)
        try {
            return block()
        } finally {
            setScope(previous)
        }
    }

    private fun setScope(name: String?) {
        if (name == null) ThreadContext.remove(SCOPE) else ThreadContext.put(SCOPE, name)
    }
}
