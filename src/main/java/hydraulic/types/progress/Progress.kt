package hydraulic.types.progress

/**
 * A progress report: what is being done ([label]), how much of it is [completed] and how much is [expected],
 * counted in [units].
 */
interface Progress {
    val label: String

    val completed: Long

    /** The expected total, or 0 when the amount of work isn't known. */
    val expected: Long

    val units: Units

    enum class Units {
        BYTES,
        ITEMS
    }

    /** Receives progress reports. */
    fun interface Consumer {
        fun accept(progress: Progress)
    }

    /** Something that reports its progress to a [Consumer]. */
    interface Trackable<T> {
        fun trackProgressWith(consumer: Consumer): T
    }
}
