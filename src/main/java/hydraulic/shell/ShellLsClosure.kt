package hydraulic.shell

import java.nio.file.Files
import java.nio.file.Path

internal object ShellLsClosure : (Path) -> Boolean {
    override fun invoke(path: Path): Boolean {
        return Files.isHidden(path)
    }
}
