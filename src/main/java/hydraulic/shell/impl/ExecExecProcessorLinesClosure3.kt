package hydraulic.shell.impl

internal object ExecExecProcessorLinesClosure3 : (String) -> Boolean {
    override fun invoke(line: String): Boolean = line.isBlank()
}
