package hydraulic.shell.impl

import java.io.InputStream
import java.util.concurrent.atomic.AtomicReference

internal class RunLine(
    private val args: List<String>,
    private val stdOutHandlers: List<HandlerAndSpec>,
    private val stdErrHandlers: List<HandlerAndSpec>,
    private val returnValue: AtomicReference<Any?>?
) {
    internal data class HandlerAndSpec(val handler: (InputStream) -> Unit, val spec: String)
    fun getArgs(): List<String> = args

    fun getStdOutHandlers() = stdOutHandlers

    fun getStdErrHandlers() = stdErrHandlers

    fun getReturnValue(): AtomicReference<Any?>? = returnValue
}
