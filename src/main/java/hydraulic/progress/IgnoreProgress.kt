package hydraulic.progress

import hydraulic.types.progress.Progress

/** A [Progress.Consumer] that ignores every report. */
object IgnoreProgress : Progress.Consumer {
    override fun accept(progress: Progress) {}
}
