package hydraulic.shell.impl

import hydraulic.shell.ShellLsClosure3

// Quotes a word of the logged command line that holds a space, as `ls` logs file names.
internal object ExecPrepareOutOfProcessExecutionCmdAsStringClosure : (String) -> CharSequence by ShellLsClosure3
