package hydraulic.shell.example

import hydraulic.shell.Shell
import java.nio.file.Files

/** The README's example: a directory and a file, a command's output, a zip of it all and its listing. */
fun main() {
    val work = Files.createTempDirectory("hshell-example")
    // use closes the shell when the block ends.
    Shell.at(work).use { shell ->
        with(shell) {
            mkdir("site")
            write("site/hello.txt", "Hello from hydraulic.shell")
            // The ">return:string" suffix makes the command return its output as a String.
            val greeting = "cat site/hello.txt >return:string"() as String
            println("cat says: $greeting")
            zip("site", "site.zip")
            println("site.zip holds:")
            "unzip -l site.zip >System.out"()
        }
    }
}
