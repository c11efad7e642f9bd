package hydraulic.shell

internal object ShellLsClosure3 : (String) -> CharSequence {
    override fun invoke(it: String): CharSequence {
        return if (" " in it) '"' + it + '"' else it
    }
}
