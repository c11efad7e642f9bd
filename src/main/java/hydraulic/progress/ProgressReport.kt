package hydraulic.progress

import hydraulic.types.progress.Progress

/**
 * An immutable [Progress] report. The `with…` functions return new reports.
 */
data class ProgressReport @JvmOverloads constructor(
    override val label: String,
    override val expected: Long = 0L,
    override val completed: Long = 0L,
    override val units: Progress.Units = Progress.Units.ITEMS
) : Progress {
    fun withExpectedTotal(expected: Long) = copy(expected = expected)

    fun withIncremented(amount: Long) = copy(completed = completed + amount)
}
