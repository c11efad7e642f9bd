package hydraulic.shell.impl

internal object ExecExecProcessorLinesClosure2 : (String) -> String {
    override fun invoke(line: String): String = if (line.startsWith('#')) "" else line
}
