package hydraulic.shell.impl

internal object ExecExecProcessorLinesClosure : (String) -> String {
    override fun invoke(line: String): String = line.trim()
}
