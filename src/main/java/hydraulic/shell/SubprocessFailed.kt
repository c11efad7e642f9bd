/*
 * Exception for a subprocess that exited with a non-zero code; its message comes from
 * createMessage, built from the exit code, the command and the last stderr lines. Outside Windows,
 * codes 129 to 159 are read as 128 plus a signal number, both for the message text and for
 * signalName.
 */
package hydraulic.shell

import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.utils.os.CurrentOperatingSystem

class SubprocessFailed(
    val command: String,
    val arguments: List<String>,
    val errorCode: Int,
    val stdErrLastLines: List<String>
) : Exception(
    createMessage(
        errorCode,
        command,
        stdErrLastLines
    )
) {
    val signalName: String?
        get() {
            if (CurrentOperatingSystem.isRunningOnWindows()) return null
            // SIGNAL_NAMES[0] is signal 1, so the range is 129..159; e.g. exit code 134 gives
            // index 5, SIGABRT.
            val range = (129..129 + SIGNAL_NAMES.lastIndex)
            return if (errorCode !in range) null else SIGNAL_NAMES[errorCode - 129]
        }

    companion object {
        internal val SIGNAL_NAMES = "SIGHUP SIGINT SIGQUIT SIGILL SIGTRAP SIGABRT SIGBUS SIGFPE SIGKILL SIGUSR1 SIGSEGV SIGUSR2 SIGPIPE SIGALRM SIGTERM SIGSTKFLT SIGCHLD SIGCONT SIGSTOP SIGTSTP SIGTTIN SIGTTOU SIGURG SIGXCPU SIGXFSZ SIGVTALRM SIGPROF SIGWINCH SIGIO SIGPWR SIGSYS".split(' ')

        fun createMessage(errorCode: Int, commandLine: String, output: List<String>?): String {
            var message = "Returned non-zero exit code $errorCode"
            if (!CurrentOperatingSystem.isRunningOnWindows()) {
                // Known codes get tailored text, any other code in 129..159 falls to the generic
                // signal-name branch, and everything else keeps the plain non-zero text.
                message = when (errorCode) {
                    127 -> "Command not found (exit code 127)"
                    129 -> "Controlling terminal was closed (SIGHUP)"
                    130 -> "Interrupted via Ctrl-C (SIGINT)"
                    132 -> "Crashed due to executing an illegal instruction (SIGILL)"
                    135 -> "Crashed due to inability to access mmapped file, possibly out of disk space? (SIGBUS)"
                    137 -> "Killed by the operating system, possible out-of-memory condition (SIGKILL)"
                    139 -> "Crashed due to segmentation fault (SIGSEGV)"
                    143 -> "Received termination request (SIGTERM)"
                    in 129 until 160 -> "Received signal ${SIGNAL_NAMES[errorCode - 129]}"
                    else -> message
                }
            }
            if (output != null)
                message = message + System.lineSeparator() + output.joinToLines()
            // trimEnd strips trailing whitespace, such as a line separator left after blank
            // output.
            return "$commandLine: $message".trimEnd()
        }
    }
}
