/*
 * Tree node that keeps its path, labelled by file name or ".".
 */
package hydraulic.shell.impl

import java.nio.file.Path
import org.barfuin.texttree.api.DefaultNode

internal class TreeNode(val path: Path) : DefaultNode(path.fileName?.toString() ?: ".")
