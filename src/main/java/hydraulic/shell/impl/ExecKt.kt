/*
 * Runs multi-line shell-style scripts for a Shell. execProcessor cleans up the script text, and
 * interpretRunLines turns each line into a RunLine by peeling trailing redirects off into output
 * handlers; execImpl then runs the lines in order. A line runs over SSH when a client session is
 * given, inside this JVM through a ToolProvider when runInJVM is set and one is found, and
 * otherwise as a local process. Each of these yields an ExecState holding the streams, an
 * exit-code future, a destroy action and a printable command. waitForSubProcess feeds the streams
 * to their handlers on other threads, waits within the timeout and turns failures into exceptions.
 */
package hydraulic.shell.impl

import hydraulic.kotlin.utils.text.maybeQuote
import hydraulic.kotlin.utils.text.splitQuoted
import hydraulic.kotlin.utils.text.splitToLineList
import hydraulic.kotlin.utils.text.splitToLineSequence
import hydraulic.shell.Shell
import hydraulic.shell.ShellLsQuoteClosure
import hydraulic.shell.SubprocessFailed
import hydraulic.types.progress.Progress
import hydraulic.utils.concurrency.signalBlocking
import hydraulic.utils.os.CurrentOperatingSystem
import hydraulic.utils.text.UnicodeInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.PushbackInputStream
import java.lang.reflect.ParameterizedType
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.InvalidPathException
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicReference
import java.util.function.Consumer
import java.util.spi.ToolProvider
import kotlin.io.path.absolutePathString
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.pathString
import kotlin.io.path.relativeToOrNull
import kotlin.random.Random
import kotlin.reflect.jvm.jvmErasure
import kotlin.reflect.jvm.reflect
import org.apache.sshd.client.session.ClientSession
import org.apache.sshd.common.channel.PtyChannelConfiguration
import org.apache.sshd.common.channel.PtyChannelConfigurationMutator
import org.tinylog.Level
import org.tinylog.format.MessageFormatter
import org.tinylog.kotlin.Logger
import org.tinylog.provider.ProviderRegistry

/**
 * Runs every line of the script in turn with the same SSH session, or none, and returns the value
 * captured by a return: redirect. When several lines have one, the last line whose value is
 * non-null wins, and null comes back when none does. All lines are parsed before the first one
 * runs, so a malformed redirect on any line stops the script before anything executes. A line that
 * throws stops the lines after it.
 */
@Throws(SubprocessFailed::class)
internal fun Shell.execProcessor(
    sshClientSession: ClientSession?,
    str: String,
    vararg redirectObjects: Any,
): Any? {
    var retVal: Any? = null

    // A backslash followed by a newline becomes a space, so a command continued over several lines
    // is one line before the text is split. Each line then passes through the trim, comment and
    // blank closures in that order.
    val lines = interpretRunLines(
        str.trimIndent().replace("\\\n", " ")
            .splitToLineSequence()
            .map(ExecExecProcessorLinesTrimClosure)
            .map(ExecExecProcessorLinesCommentClosure)
            .filterNot(ExecExecProcessorLinesBlankClosure)
            .toList(),
        redirectObjects,
    )

    // A stream without handlers gets a null processor. execImpl reads that as a request to leave
    // the stream on the console instead of piping it.
    lines.forEach { line ->
        val stdOutProcessor: ((InputStream) -> Unit)? = { processOutput: InputStream ->
            handleCommandOutput(line, processOutput, line.stdOutHandlers)
        }.takeIf { line.stdOutHandlers.isNotEmpty() }
        val stdErrProcessor: ((InputStream) -> Unit)? = { processOutput: InputStream ->
            handleCommandOutput(line, processOutput, line.stdErrHandlers)
        }.takeIf { line.stdErrHandlers.isNotEmpty() }

        execImpl(sshClientSession, line.args, stdOutProcessor, stdErrProcessor)
        if (line.returnValue?.get() != null) {
            retVal = line.returnValue.get()
        }
    }

    return retVal
}

/**
 * Turns each script line into a RunLine. The line is split with quoting honoured, and redirect
 * words are collected from the end until the first ordinary word is met; the remaining words
 * become the command and its arguments. Because redirects are only recognised at the end, a word
 * like ">x" before an ordinary argument stays an argument. Since they are peeled from the end,
 * redirectTargets holds them in reverse order of appearance, and their handlers are added in that
 * order.
 */
private fun Shell.interpretRunLines(lines: List<String>, redirectObjs: Array<out Any>): List<RunLine> = buildList {
    lines.forEach lineLoop@{ commandLineWithRedirects ->
        val args = splitQuoted(commandLineWithRedirects)
            .map(ExecInterpretRunLinesCommandAndArgsClosure)
            .toMutableList()
        val redirectTargets = ArrayList<ParsedRedirect>()

        // Redirects are peeled off the end of the command line until the first ordinary argument is found.
        do {
            var arg = args.last()
            val originalText = arg
            // check throws IllegalStateException on a blank word, which would otherwise leave
            // arg[0] below without a character.
            check(arg.isNotBlank())

            // A leading 2 marks a stderr redirect, so "2>err.txt" is read as ">err.txt" with
            // stdErr set. A word such as "2abc" loses its 2 only in this local copy: it falls to
            // the else branch, and the command words keep the original text.
            val stdErr = if (arg[0] == '2') {
                arg = arg.drop(1)
                true
            } else false

            // ">>x" appends and ">x" overwrites. spec keeps the word exactly as written, e.g.
            // "2>>log.txt".
            val redirect = if (arg.startsWith(">>")) {
                ParsedRedirect(
                    stdErr = stdErr,
                    target = arg.drop(2),
                    append = true,
                    spec = originalText,
                )
            } else if (arg.startsWith(">")) {
                ParsedRedirect(
                    stdErr = stdErr,
                    target = arg.drop(1),
                    append = false,
                    spec = originalText,
                )
            } else {
                val stdOutHandlers = ArrayList<RunLine.HandlerAndSpec>()
                val stdErrHandlers = ArrayList<RunLine.HandlerAndSpec>()

                // The return: redirect is removed from redirectTargets before the loop below, so
                // it gets only its capturing handler and never a file handler. That handler is the
                // first entry in the stdout handlers.
                val returnRedirect = maybeAddReturnRedirectHandler(redirectTargets, stdOutHandlers)

                redirectTargets.forEach { (isStdErr, targetName, append, spec) ->
                    val handlers = if (isStdErr) stdErrHandlers else stdOutHandlers
                    handlers.add(getHandlerForTarget(
                        targetName = targetName,
                        commandPath = args.first(),
                        redirectObjs = redirectObjs,
                        append = append,
                        spec = spec,
                    ))
                }

                add(RunLine(
                    args = args,
                    stdOutHandlers = stdOutHandlers,
                    stdErrHandlers = stdErrHandlers,
                    returnValue = returnRedirect,
                ))

                return@lineLoop
            }

            redirectTargets.add(redirect)
            args.removeLast()
        } while (args.isNotEmpty())

        // Reached only when every word was a redirect, since the loop otherwise leaves through
        // return@lineLoop.
        require(args.isNotEmpty()) { "A command consisted only of redirects: $commandLineWithRedirects" }
    }
}

/**
 * Looks for a redirect whose target starts with return:. If there is one, it is replaced by a
 * stdout handler that stores the output in the returned AtomicReference; null is returned when the
 * line has none.
 */
private fun maybeAddReturnRedirectHandler(
    redirectTargets: ArrayList<ParsedRedirect>,
    stdOutHandlers: ArrayList<RunLine.HandlerAndSpec>,
): AtomicReference<Any?>? {
    val returnRedirect = redirectTargets.filter { it.target.startsWith("return:") }
    require(returnRedirect.size <= 1) { "Cannot have more than one return redirect." }
    val returnRedirectSingle = returnRedirect.singleOrNull()

    return returnRedirectSingle?.let { returnRedirect ->
        redirectTargets.remove(returnRedirect)
        val atomicRef = AtomicReference<Any?>()

        // "string" reads the whole output as text and drops a final newline only when it is the
        // only newline: "abc\n" gives "abc", while "a\nb\n" is kept as it is. "lines" gives a
        // List<String> and "bytes" a ByteArray; any other kind fails while the script is parsed.
        val handler: (InputStream) -> Unit = when (returnRedirect.target.removePrefix("return:")) {
            "string" -> { stdOut -> stdOut.bufferedReader().readText().let { atomicRef.set(if (it.indexOf("\n") == it.lastIndex) it.dropLast(1) else it) } }
            "bytes" -> { stdOut -> atomicRef.set(stdOut.readAllBytes()) }
            "lines" -> { stdOut -> atomicRef.set(stdOut.bufferedReader().readLines()) }
            else -> throw IllegalArgumentException("The return: redirect can only return 'string', 'lines' and 'bytes'")
        }

        stdOutHandlers.add(RunLine.HandlerAndSpec(handler, returnRedirect.spec))
        atomicRef
    }
}

private fun Shell.getHandlerForTarget(
    targetName: String,
    commandPath: String,
    redirectObjs: Array<out Any>,
    append: Boolean,
    spec: String,
): RunLine.HandlerAndSpec {
    // Appending redirects open with APPEND, CREATE and WRITE. The empty array leaves
    // Files.newOutputStream at its defaults, which create the file or truncate an existing one.
    val openOptions = if (append) arrayOf(StandardOpenOption.APPEND, StandardOpenOption.CREATE, StandardOpenOption.WRITE) else emptyArray<StandardOpenOption>()

    val handler: (InputStream) -> Unit = when {
        // Each line of output becomes one log entry under the tag "EXEC", at the level named after
        // log: and upper-cased to match Level, so "log:warn" gives WARN. The entry is prefixed
        // with the file name of the command, so "/usr/bin/git" logs as "git: ...".
        targetName.startsWith("log:") -> { input ->
            val provider = ProviderRegistry.getLoggingProvider()
            val level = Level.valueOf(targetName.removePrefix("log:").uppercase())
            val name = Paths.get(commandPath).fileName.toString()
            val formatter = MessageFormatter { msg, _ ->
                "$name: $msg"
            }
            input.reader().useLines { lines ->
                lines.forEach { line ->
                    provider.log(3, "EXEC", level, null, formatter, "$name: $line")
                }
            }
        }

        targetName.startsWith("arg:") -> {
            // ">arg:N" is one-based: ">arg:1" uses the first object passed after the script and
            // ">arg:2" the second. An N beyond the number of objects is rejected at parse time,
            // and a non-numeric N fails in toInt.
            val argIndex = targetName.removePrefix("arg:").toInt()
            if (argIndex - 1 >= redirectObjs.size) {
                throw IllegalArgumentException("There is an >arg:$argIndex redirect with no corresponding parameter.")
            }
            argRedirectToHandler(redirectObjs[argIndex - 1], openOptions)
        }

        targetName == "System.out" -> ExecGetHandlerForTargetHandlerClosure

        else -> { st ->
            st.copyToPath(path(targetName), openOptions)
        }
    }

    return RunLine.HandlerAndSpec(handler, spec)
}

/**
 * Chooses how output reaches a caller-supplied object, by its runtime type. Lists and builders get
 * decoded lines, an OutputStream gets the raw bytes and a Path gets a file copy. A Consumer or
 * Kotlin function gets either lines or the stream, depending on its parameter type. Any other type
 * is rejected during parsing; the returned handler runs later, while the command executes.
 */
private fun Shell.argRedirectToHandler(redirectObj: Any, opts: Array<StandardOpenOption>): (InputStream) -> Unit {
    return when (redirectObj) {
        is MutableList<*> -> {
            // Overwriting redirects start from an empty list, appending ones keep the existing lines.
            if (StandardOpenOption.APPEND !in opts) {
                // This clear runs when the handler is built during parsing, so the list is emptied
                // before any line of the script runs, even if the command never produces output.
                redirectObj.clear()
            }

            { s -> redirectObj as MutableList<String> ; redirectObj.addAll(UnicodeInputStream.streamToReader(s).readLines()) }
        }

        is OutputStream -> { s ->
            s.buffered().transferTo(redirectObj)
        }

        is StringBuilder -> { s ->
            // Like a list, an overwriting redirect replaces what the builder held.
            if (StandardOpenOption.APPEND !in opts) redirectObj.clear()
            // Each line is appended with a trailing '\n', so output "a\nb" ends up as "a\nb\n" in
            // the builder.
            UnicodeInputStream.streamToReader(s).lineSequence().forEach { l ->
                redirectObj.append(l).append('\n')
            }
        }

        is Path -> { s ->
            s.copyToPath(path(redirectObj), opts)
        }

        is Consumer<*> -> { s ->
            // The element type of the consumer decides whether it receives lines or the raw stream.
            val paramType = (redirectObj::class.java.genericInterfaces.singleOrNull() as? ParameterizedType)?.actualTypeArguments?.singleOrNull()

            // Only the class's single generic interface is inspected. When that is not a
            // parameterized type, as for a class implementing raw Consumer, paramType is null and
            // the consumer receives lines.
            when (paramType) {
                null,
                String::class.java -> {
                    UnicodeInputStream.streamToReader(s).lineSequence().forEach { l ->
                        redirectObj as Consumer<String>
                        redirectObj.accept(l)
                    }
                }

                // The consumer gets the live stream and reads it itself. When it is the line's
                // only handler, whatever it leaves unread is drained afterwards by
                // sendStreamToProcessorAndSkipRemaining.
                InputStream::class.java -> {
                    redirectObj as Consumer<InputStream>
                    redirectObj.accept(s)
                }

                else -> throw IllegalArgumentException(
                    "Single parameter of a function passed as an exec redirect must be String or InputStream, was: $paramType"
                )
            }
        }

        is Function1<*, *> -> { s ->
            val kf = redirectObj.reflect()

            // The function's own parameter type, read through Kotlin reflection and erased to its
            // class, decides the mode. A String parameter receives one call per output line, and
            // an InputStream parameter receives one call with the whole stream.
            when (val paramType = kf!!.parameters.singleOrNull()!!.type.jvmErasure.qualifiedName) {
                "kotlin.String", "java.lang.String" -> {
                    UnicodeInputStream.streamToReader(s).lineSequence().forEach { l ->
                        redirectObj as Function1<String, Unit>
                        redirectObj.invoke(l)
                    }
                }

                "java.io.InputStream" -> {
                    redirectObj as Function1<InputStream, Unit>
                    redirectObj.invoke(s)
                }

                else -> throw IllegalArgumentException(
                    "Single parameter of a function passed as an exec redirect must be String or InputStream, was: $paramType"
                )
            }
        }

        else -> throw IllegalArgumentException("Unrecognized type in redirect: ${redirectObj::class.java.toGenericString()}")
    }
}

/**
 * Runs one command line and returns once it has exited and its output handlers have finished, or
 * throws on failure or timeout.
 */
private fun Shell.execImpl(
    sshClientSession: ClientSession?,
    @Suppress("NAME_SHADOWING") commandAndArguments: List<String>,
    stdOutProcessor: ((InputStream) -> Unit)?,
    stdErrProcessor: ((InputStream) -> Unit)?,
) {
    val commandAndArguments = commandAndArguments.toMutableList()
    // Leading NAME=value words are taken off the arguments and layered over ENV, so a prefix with
    // the same name wins. For example, ENV {A=1} with "A=2 B=3 cmd" gives {A=2, B=3}.
    val environmentVars = ENV + removeEnvVarsFromCommand(commandAndArguments)
    val command = commandAndArguments.removeFirst()
    val toolProvider = when {
        !runOptions.runInJVM -> null
        // A command ending in .jar that exists when resolved against dir runs through
        // JarToolProviderWrapper. Otherwise a ToolProvider registered under the command name is
        // looked up, and null means the command runs as a process.
        command.endsWith(".jar") && dir.div(command).exists() -> JarToolProviderWrapper(dir.div(command))
        else -> findToolProvider(command)
    }

    val execState = when {
        // An SSH session takes precedence over in-JVM execution. usesConsole is true only when
        // neither stream has a processor, and stdOutToConsole is true when stdout has none.
        sshClientSession != null -> prepareRemoteExecution(sshClientSession, commandAndArguments, command, stdOutProcessor == null && stdErrProcessor == null, stdOutProcessor == null, environmentVars)
        toolProvider != null -> {
            // In-JVM tools share this JVM's environment. Any variable name from ENV or the
            // prefixes that the JVM's own environment lacks is therefore refused.
            if ((environmentVars - System.getenv().keys).isNotEmpty()) {
                throw UnsupportedOperationException("Extra environment variables aren't currently supported for in-JVM execution.")
            }
            prepareInJVMExecution(toolProvider, commandAndArguments, command, stdOutProcessor == null && stdErrProcessor == null, stdOutProcessor == null)
        }
        else -> prepareOutOfProcessExecution(command, commandAndArguments, environmentVars, stdOutProcessor == null && stdErrProcessor == null, stdOutProcessor == null)
    }

    log(execState.cmdAsString)

    waitForSubProcess(stdOutProcessor, stdErrProcessor, execState, command, commandAndArguments, runOptions.ignoreExitCodes)
}

/**
 * Handlers read stdout and stderr on pool threads while this thread waits on the exit-code future
 * for up to runOptions.timeout. Only after the exit does it wait for the handlers, so all output
 * has been consumed before the exit code is judged.
 */
private fun Shell.waitForSubProcess(
    stdOutProcessor: ((InputStream) -> Unit)?,
    stdErrProcessor: ((InputStream) -> Unit)?,
    execState: ExecState,
    command: String,
    arguments: List<String>,
    ignoreExitCodes: Boolean,
) {
    // Without a stderr processor, a StdErrCollector takes the stderr stream, the errorLinesToSave
    // setting and a level: WARN when logWarningOnFailure is set, DEBUG otherwise. Its lines feed
    // the failure report below.
    val stdErrCollector = if (stdErrProcessor == null) {
        StdErrCollector(execState.stdErr, runOptions.errorLinesToSave, if (runOptions.logWarningOnFailure) Level.WARN else Level.DEBUG)
    } else null

    val stdErrHandlerAsync = stdErrProcessor?.let {
        // supplyAsync without an executor runs on the common ForkJoinPool.
        CompletableFuture.supplyAsync {
            sendStreamToProcessorAndSkipRemaining(it, execState.stdErr, execState)
        }
    }

    val stdOutHandlerAsync = stdOutProcessor?.let {
        CompletableFuture.supplyAsync {
            sendStreamToProcessorAndSkipRemaining(it, checkNotNull(execState.stdOut), execState)
        }
    }

    val exitCode: Int = try {
        execState.future.get(runOptions.timeout.toMillis(), TimeUnit.MILLISECONDS)
    } catch (e: ExecutionException) {
        // A failed exit-code future is reported as exit code 1, with the cause's stack trace as
        // the error lines.
        throw SubprocessFailed(command, arguments.toList(), 1, e.cause!!.stackTraceToString().splitToLineList())
    } catch (e: TimeoutException) {
        // On timeout the command is destroyed before the error is logged, and a new
        // TimeoutException naming the command is thrown. The handler futures are not awaited on
        // this path.
        execState.destroy()
        stdErrCollector?.logError("${dir.normalize()}\$ ${execState.cmdAsString}: Timed out after ${runOptions.timeout}")
        throw TimeoutException("Sub-process timed out: ${execState.cmdAsString}")
    } catch (e: InterruptedException) {
        execState.destroy()
        throw InterruptedException("Killed subprocess due to interrupt: ${execState.cmdAsString}")
    }

    try {
        stdOutHandlerAsync?.get()
        stdErrHandlerAsync?.get()
    } catch (e: ExecutionException) {
        // A handler failure surfaces as its own exception rather than wrapped in
        // ExecutionException.
        throw e.cause!!
    }

    if (exitCode != 0 && !ignoreExitCodes) {
        stdErrCollector?.logError("${dir.normalize()}\$ ${execState.cmdAsString}: Exited with error code $exitCode")
        // With logWarningOnFailure set, the failure is only logged and the method returns
        // normally. When a stderr processor consumed the stream there is no collector, and the
        // error lines are reported as "<unavailable>".
        if (!runOptions.logWarningOnFailure) throw SubprocessFailed(command, arguments.toList(), exitCode, stdErrCollector?.asyncCollectLines?.get() ?: listOf("<unavailable>"))
    }
}

/**
 * Runs a processor over one output stream inside signalBlocking. If the processor throws, the
 * command is destroyed before the exception propagates. If it returns early, the rest of the
 * stream is read and discarded, so the command is not left blocked writing into an unread pipe.
 */
private fun sendStreamToProcessorAndSkipRemaining(streamProcessor: (InputStream) -> Unit, stream: InputStream, execState: ExecState) {
    try {
        signalBlocking {
            streamProcessor(stream)
        }
    } catch (e: Throwable) {
        execState.destroy()
        throw e
    }

    try {
        stream.skip(Long.MAX_VALUE)
    } catch (e: IOException) {
        // Failing to drain the rest of the stream is ignored.
    }
}

/**
 * Starts the command as an operating-system process in dir and wraps it in an ExecState whose
 * future yields the exit value.
 */
private fun Shell.prepareOutOfProcessExecution(
    command: String,
    arguments: List<String>,
    extraEnvironmentVariables: Map<String, String>,
    usesConsole: Boolean,
    stdOutToConsole: Boolean,
): ExecState {
    // If we can relativize it to shell dir, make it nicer to read in logs. Also it makes
    // it shorter for Windows, which limits the length of the command line.
    val commandBin = Paths.get(command).takeIf { it.isAbsolute }?.let {
        // Resolving an absolute path against dir gives back the same path, which is then written
        // relative to dir and kept only if shorter. With dir /home/u/p, "/home/u/p/bin/t" becomes
        // "./bin/t", while "/usr/bin/t" stays as it is because "./../../../usr/bin/t" is longer.
        dir.div(it)
    }?.let {
        it.relativeToOrNull(dir)?.let { relative -> Paths.get(".", relative.pathString) } ?: it
    }?.pathString?.takeIf {
        it.length < command.length
    } ?: Paths.get(command).pathString

    var tmpFlagsFile: Path? = null

    fun makeCmdLine(args: List<String>): List<String> {
        return listOf("cmd.exe", "/C", args.joinToString(" "))
    }

    // Quotes arguments that are blank or contain spaces.
    fun escapeArg(str: String) = str.takeIf { it.isNotBlank() && !it.contains(" ") } ?: "\"${str}\""

    // Where /usr/bin/env exists, the command is started through it. On Windows, cmd.exe /C gets
    // the whole escaped line as one argument; elsewhere the binary is started directly.
    val commandLine = if (Paths.get("/usr/bin/env").exists()) {
        listOf("/usr/bin/env", commandBin) + arguments
    } else if (CurrentOperatingSystem.isRunningOnWindows()) {
        val escapedCommand = listOf(escapeArg(commandBin))
        val commandAndArguments = escapedCommand.toMutableList()
        commandAndArguments += arguments.map { escapeArg(it) }

        // Windows rejects command lines longer than 8191 characters, so the arguments
        // are then passed in a flag file instead.
        val length = makeCmdLine(commandAndArguments).joinToString(" ").length
        // The 8191 limit is checked against the complete cmd.exe /C line. The flag file receives
        // the unescaped arguments and only "@path" is passed, so the called program has to accept
        // an @-file for this to work.
        if (length > 8191) {
            tmpFlagsFile = Files.createTempFile("flags-" + Paths.get(commandBin).fileName.toString() + "-" + Math.abs(Random.nextLong()), ".tmp")
            write(tmpFlagsFile, arguments)
            val flagFileArg = "@${tmpFlagsFile.toAbsolutePath()}"
            Logger.warn("Command line would be too long for Windows to process ($length > 8191), desperately trying to save the day by using flag file $flagFileArg")
            commandAndArguments.clear()
            commandAndArguments.addAll(escapedCommand)
            commandAndArguments.add(flagFileArg)
        }

        makeCmdLine(commandAndArguments)
    } else {
        listOf(commandBin) + arguments
    }

    val process = try {
        ProcessBuilder(
            commandLine
        ).directory(dir.toFile()).also {
            // The command's environment is exactly the shell's ENV plus the line's prefixes.
            it.environment().clear()
            it.environment().putAll(extraEnvironmentVariables)

            // With no processors, all three streams are inherited. With only stdout unprocessed,
            // just stdout is inherited, and stderr stays a pipe for the handler or the collector.
            if (usesConsole) {
                it.inheritIO()
            } else if (stdOutToConsole) {
                it.redirectOutput(ProcessBuilder.Redirect.INHERIT)
            }
        }.start()
    } catch (e: IOException) {
        // The flag file is removed here when the process cannot start, and otherwise in the exit
        // future once the process ends.
        tmpFlagsFile?.deleteIfExists()
        if (e.message?.contains("Permission denied") == true) {
            throw IOException("Could not start command line, check that the target binary is +x and if puzzled, check the permissions on jdk/lib/jspawnhelper: ${commandLine.joinToString(" ")}", e)
        } else {
            throw IOException("Could not start command line: ${commandLine.joinToString(" ")}", e)
        }
    }

    return ExecState(
        stdOut = if (usesConsole) null else process.inputStream,
        stdErr = process.errorStream,
        future = process.onExit().thenApply {
            tmpFlagsFile?.deleteIfExists()
            it.exitValue()
        },
        destroy = process::destroy,
        cmdAsString = commandLine.joinToString(" ", transform = ShellLsQuoteClosure),
    )
}

/**
 * Prepares a ToolProvider to run on its own ToolProviderThread inside this JVM. Arguments naming
 * paths under dir are rewritten as absolute paths so the tool resolves them against dir, while the
 * logged command keeps the original arguments. The thread is started only after the ExecState
 * exists, and destroying the state interrupts the thread.
 */
private fun Shell.prepareInJVMExecution(
    toolProvider: ToolProvider,
    arguments: List<String>,
    command: String,
    usesConsole: Boolean,
    stdOutToConsole: Boolean,
): ExecState {
    Logger.trace { "Preparing for in JVM execution (uses console = $usesConsole)" }

    val argsWithoutRelativePaths = unrelativizeArguments(arguments).also { unrelArgs ->
        if (unrelArgs != arguments) {
            Logger.trace { "Replaced relative file paths with absolute: ${unrelArgs.joinToString(" ")}" }
        }
    }

    return when (toolProvider) {
        is Progress.Trackable<*> -> {
            // Tools implementing Progress.Trackable report to this shell's progressTracker; other
            // tools run unchanged.
            toolProvider.trackProgressWith(progressTracker)
        }
        else -> {}
    }.let {
        ToolProviderThread(toolProvider, argsWithoutRelativePaths, !stdOutToConsole, !usesConsole)
    }.let { toolProviderThread ->
        ExecState(
            stdErr = toolProviderThread.stdErr,
            stdOut = toolProviderThread.stdOut.takeUnless { usesConsole },
            future = toolProviderThread.exitCodeFuture,
            cmdAsString = "$command ${arguments.joinToString(" ")}",
            destroy = { toolProviderThread.interrupt() },
        ).also {
            toolProviderThread.start()
        }
    }
}

/**
 * Runs the command over an SSH exec channel. The remote shell first changes into the absolute form
 * of dir, then runs the command with each word passed through maybeQuote. A pseudo-terminal is
 * requested only when the command uses the console, and stdout is sent to this process's
 * System.out when it has no processor.
 */
private fun Shell.prepareRemoteExecution(
    sshClientSession: ClientSession,
    arguments: List<String>,
    command: String,
    usesConsole: Boolean,
    stdOutToConsole: Boolean,
    extraEnvironmentVariables: Map<String, String>,
): ExecState {
    val cmdAsString = buildString {
        append("cd \"${dir.absolutePathString()}\"; ${command.maybeQuote()}${arguments.joinToString("") { " ${it.maybeQuote()}" }}")
    }

    val ptyConfig = if (usesConsole) PtyChannelConfigurationMutator.setupSensitiveDefaultPtyConfiguration(PtyChannelConfiguration()) else null

    Logger.debug {
        buildString {
            append("${(sshClientSession.connectAddress as InetSocketAddress).hostName}\$ ${cmdAsString}")
            if (extraEnvironmentVariables.isNotEmpty()) {
                appendLine()
                appendLine("Env vars (requires AcceptEnv in /etc/sshd/config):")
                extraEnvironmentVariables.forEach { (k, v) -> appendLine("${k}=${v}") }
            }
        }
    }

    val channel = sshClientSession.createExecChannel(cmdAsString, ptyConfig, extraEnvironmentVariables)
    if (stdOutToConsole) {
        channel.out = NonClosingOutputStream(System.out)
    }
    // verify() waits for the channel to open and throws if opening failed, before any stream is
    // handed out.
    channel.open().verify()

    val exitCodeFuture = CompletableFuture<Int>().also { future ->
        channel.addCloseFutureListener {
            // A signal is reported as 128 plus the signal number, like a local shell does.
            channel.exitSignal?.let { signal ->
                Logger.error("Remote command terminated with SIG$signal: $cmdAsString")

                // A signal at index i of SIGNAL_NAMES gives 128 + i + 1, so index 8 gives 137, and
                // a signal not in the list gives 129. The complete call below then has no effect,
                // since a CompletableFuture keeps its first value.
                future.complete(128 + SubprocessFailed.SIGNAL_NAMES.indexOf(signal).let { if (it == -1) 1 else it + 1})
            }

            // Without a signal, a missing exit status is reported as -1.
            future.complete(channel.exitStatus ?: -1)
        }
    }

    return ExecState(
        stdOut = if (usesConsole) null else channel.invertedOut,
        stdErr = channel.invertedErr,
        future = exitCodeFuture,
        destroy = { channel.close() },
        cmdAsString = cmdAsString,
    )
}

/**
 * Moves leading NAME=value words out of args, in place, into a map. Each word is split at its
 * first '=', so "OPTS=a=b cmd" maps OPTS to "a=b" before the value goes through
 * ExecInterpretRunLinesCommandAndArgsClosure. Collection stops at the first word without '='.
 */
private fun removeEnvVarsFromCommand(args: MutableList<String>): Map<String, String> = mutableMapOf<String, String>().apply {
    while (args.firstOrNull()?.contains('=') == true) {
        this[args.first().substringBefore('=')] = ExecInterpretRunLinesCommandAndArgsClosure(args.first().substringAfter('='))
        args.removeFirst()
    }
}

private fun Shell.unrelativizeArguments(arguments: List<String>) = arguments.map { arg ->
    try {
        when {
            arg.isBlank() -> arg
            arg.startsWith('-') && '=' in arg -> arg.split('=').drop(1).joinToString("=")
            arg[0] == '@' -> arg.drop(1)
            else -> arg
        }.let {
            dir.div(it) to it
        }.let { (dirRelative, original) ->
            when {
                original.startsWith("./") -> arg.replace(original, dirRelative.normalize().absolutePathString())
                dirRelative.exists() -> arg.replace(original, dirRelative.normalize().absolutePathString())
                else -> arg
            }
        }
    } catch (e: InvalidPathException) {
        arg
    }
}

/**
 * ToolProvider.findFirst searches the providers found through the system class loader by name; an
 * empty result becomes null.
 */
private fun findToolProvider(command: String): ToolProvider? = ToolProvider.findFirst(command).orElse(null)

/**
 * Delivers one output stream to a line's handlers. A single handler reads the stream directly on
 * the calling thread. With several, the stream is read here in chunks of up to 8192 bytes, and
 * each chunk is written to every handler thread still accepting data.
 */
private fun handleCommandOutput(line: RunLine, processOutput: InputStream, handlers: List<RunLine.HandlerAndSpec>) {
    check(handlers.isNotEmpty()) { "Commands that inherit I/O should be never get here." }
    handlers.singleOrNull()?.let { (handler, _) ->
        handler(processOutput)
    } ?: run {
        // Several handlers: each runs on its own thread and gets a copy of the output.
        val commandName = Paths.get(line.args[0]).fileName.toString()
        val handlerThreads = handlers.map { (handler, spec) ->
            OutputHandlerThread(
                spec = spec,
                command = commandName,
                outputHandler = handler,
            ).also { it.start() }
        }.toMutableSet()

        try {
            val buf = ByteArray(8192)

            while (true) {
                val read = processOutput.read(buf)
                if (read == -1) {
                    break
                }

                with(handlerThreads.iterator()) {
                    while (hasNext()) {
                        val handler = next()

                        when {
                            // A handler that has finished, or whose pipe write failed, is dropped
                            // while the others keep receiving output, so one handler stopping
                            // early does not stall the rest.
                            !handler.isAlive -> remove()

                            else -> {
                                try {
                                    handler.writeSide.write(buf, 0, read)
                                } catch (e: IOException) {
                                    remove()
                                    Logger.debug(e, "Took IOException whilst sending data to shell run redirect handler")
                                }
                            }
                        }
                    }
                }
            }

            handlerThreads.forEach {
                // Closing the write side gives the handler end-of-stream, and join(0) then waits
                // for it without a time limit. This returns only after every handler still in the
                // set is done.
                it.writeSide.close()
                it.join(0)
            }
        } finally {
            // The process stream is closed even when copying fails.
            processOutput.close()
        }
    }
}

/**
 * The first byte is read and pushed back before the file is opened. Empty output therefore creates
 * no file and leaves an existing file untouched, even for an overwriting redirect. The result is
 * the number of bytes copied, or 0 for empty output.
 */
private fun InputStream.copyToPath(p: Path, opts: Array<StandardOpenOption>) = PushbackInputStream(this).let { push ->
    // The file is only created once there is at least one byte to write.
    push.read().let { b ->
        when (b) {
            -1 -> 0L
            else -> push.unread(b).let {
                Files.newOutputStream(p, *opts).buffered().use {
                    push.transferTo(it)
                }
            }
        }
    }
}
