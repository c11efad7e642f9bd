/*
 * Renders the directory tree under a root as Unicode text, with optional per-path annotations and
 * ANSI colours. treeImpl collects every path from walkImpl and attaches each to its parent's node
 * through a path-keyed map. It then sorts all children by name, annotates nodes in parallel and
 * renders from the root node. walkImpl chooses how symbolic links are followed from the shell's
 * symLinkFollowing setting.
 */
package hydraulic.shell.impl

import hydraulic.shell.Shell
import hydraulic.shell.Shell.SymlinkFollowing
import hydraulic.shell.Shell.SymlinkFollowing.*
import hydraulic.utils.concurrency.safeParallelStream
import java.nio.file.FileVisitOption
import java.nio.file.Files
import java.nio.file.Path
import java.util.LinkedList
import java.util.stream.Stream
import org.barfuin.texttree.api.DefaultNode
import org.barfuin.texttree.api.TextTree
import org.barfuin.texttree.api.TreeOptions
import org.barfuin.texttree.api.style.TreeStyles

fun Shell.treeImpl(root: Path, annotator: Shell.TreeAnnotator?, ansiColors: Boolean): String {
    val nodeMap = HashMap<Path, TreeNode>()

    val rootNode = TreeNode(root).also { it.text = "." }
    nodeMap[root] = rootNode

    // The walk is drained into a list inside use, so its directory handles are released before the
    // tree is built.
    walkImpl(root).use {
        it.toList()
    }.forEach { path ->
        if (path != root) {
            val node = nodeMap.getOrPut(path) { TreeNode(path) }
            val parentPath = path.parent
            // A parent not yet seen gets its node here, and later reaching that path reuses it.
            val parentNode = nodeMap.getOrPut(parentPath, { TreeNode(parentPath) })
            parentNode.addChild(node)
        }
    }

    // Sort the children of every node by name.
    val nodes = LinkedList<DefaultNode>()
    nodes.add(nodeMap[root]!!)
    while (nodes.isNotEmpty()) {
        val currNode = nodes.pop()
        // Children are queued before they are replaced by the sorted copy; the queue only needs
        // the nodes themselves, not their order.
        if (currNode.children.isNotEmpty()) {
            nodes.addAll(currNode.children)
            currNode.setChildren(currNode.children.sortedBy { it.text })
        }
    }

    if (annotator != null) {
        nodeMap.values.safeParallelStream().forEach { n ->
            if (n.path != root) {
                n.annotation = annotator.annotate(n.path)
            }
        }
    }

    val options = TreeOptions()
    options.setStyle(TreeStyles.UNICODE_ROUNDED)
    if (ansiColors) {
        options.setEnableDefaultColoring(true)
    }

    return TextTree.newInstance(options).render(nodeMap[root])
}

fun Shell.walkImpl(base: Path): Stream<Path> = when (symLinkFollowing) {
    SymlinkFollowing.ALWAYS_FOLLOW -> Files.walk(base, FileVisitOption.FOLLOW_LINKS)
    NEVER_FOLLOW,
    FOLLOW_ARGUMENTS,
    -> Files.walk(base)
    // Links resolving outside base are expanded by walking their target and re-rooting each result
    // under the link path. For example, a link base/lib targeting /opt/x turns /opt/x/a into
    // base/lib/a. Links staying inside base are kept as single entries.
    FOLLOW_EXTERNAL -> Files.walk(base).flatMap { entry ->
        if (!Files.isSymbolicLink(entry)) {
            Stream.of(entry)
        } else {
            val (target, outside) = doesSymlinkPointOutsideRoot(entry, base)
            if (outside) {
                Files.walk(target).map { entry / target.relativize(it) }
            } else {
                Stream.of(entry)
            }
        }
    }
}
