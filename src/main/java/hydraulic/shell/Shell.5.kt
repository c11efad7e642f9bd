package hydraulic.shell

import com.github.difflib.DiffUtils
import com.github.difflib.UnifiedDiffUtils
import com.github.difflib.patch.Patch
import com.github.fge.filesystem.MoreFiles
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.kotlin.utils.text.splitToLineList
import hydraulic.shell.impl.treeImpl
import hydraulic.types.progress.Progress
import hydraulic.utils.grabbag.fingerprint
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.attribute.UserDefinedFileAttributeView
import java.util.SortedSet
import java.util.concurrent.ConcurrentSkipListSet
import kotlin.io.path.fileAttributeView
import kotlin.io.path.isDirectory
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.relativeTo
import kotlin.io.path.writeText
import kotlin.jvm.JvmOverloads
import kotlin.text.Charsets

class Shell(private var dir: Path = Paths.get("")) : AutoCloseable, Progress.Trackable {

    private var findOptions: FindOptions = FindOptions()
    private var diffOptions: DiffOptions = DiffOptions()

    enum class MarkType { METADATA, CONTENT }
    class NoSuchMarkException(val name: String, val path: Path): RuntimeException("No mark with the name '$name' was found on $path")

    fun interface TreeAnnotator {
        fun annotate(path: Path): String?

        infix fun or(other: TreeAnnotator): TreeAnnotator {
            return TreeAnnotator { path ->
                val m = this@TreeAnnotator.annotate(path)
                if (m != null) return@TreeAnnotator m
                other.annotate(path)
            }
        }
    }

    fun annotateWithPosix(): TreeAnnotator = PosixTreeAnnotator
    fun annotateWithMetadata(): TreeAnnotator = MetadataTreeAnnotator
    fun annotateWithFingerprints(): TreeAnnotator = annotateWithHashes("fingerprint")
    @JvmOverloads
    fun annotateWithHashes(hashAlgorithm: String = "SHA-256"): TreeAnnotator {
        return HashAnnotator(hashAlgorithm)
    }

    fun combineAnnotators(annotators: Array<TreeAnnotator>, separator: String = " "): TreeAnnotator {
        return TreeAnnotator { path ->
            annotators.map { it.annotate(path) }.joinToString(separator)
        }
    }

    @JvmOverloads
    fun tree(root: Path = dir, color: Boolean = false, annotator: TreeAnnotator? = null): String = treeImpl(root, annotator, color)
    @JvmOverloads
    fun tree(path: String, color: Boolean = false, annotator: TreeAnnotator? = null): String = tree(path(path), color = color, annotator = annotator)

    fun mark(path: Path, name: String, markType: MarkType) {
        val mark: String = calculateMark(path, markType)
        log("Marking $path: $name = $mark")
        xattr(path, "mark.$name", mark)
    }

    private fun calculateMark(path: Path, markType: MarkType): String {
        val annotator: TreeAnnotator = when (markType) {
            MarkType.METADATA -> MetadataTreeAnnotator
            MarkType.CONTENT -> HashAnnotator("fingerprint")
        }
        val mark = tree(
            path,
            annotator = TreeAnnotator { p -> // Plain directories carry no annotation of their own
                if (!p.isSymbolicLink() && p.isDirectory()) null else annotator.annotate(p)
            }
        ).fingerprint()
        return "${when(markType) { MarkType.METADATA -> 'm'; MarkType.CONTENT -> 'c' }};$mark"
    }
    fun mark(path: String, name: String, markType: MarkType) = mark(path(path), name, markType)

    fun marked(path: Path, name: String): Boolean = xattr(path, "mark.$name") != null
    fun marked(path: String, name: String): Boolean = marked(path(path), name)

    fun modifiedSinceMark(path: Path, name: String, update: Boolean): Boolean {
        val key = "mark.$name"
        val storedMark = xattr(path, key) ?: throw NoSuchMarkException(name, path)
        val markType = when (storedMark.split(';')[0]) { "m" -> MarkType.METADATA; "c" -> MarkType.CONTENT; else -> throw IllegalStateException("Mark xattr wasn't in a recognized format: $storedMark") }
        val newMark = calculateMark(path, markType)
        val different = newMark != storedMark

        if (different && update) xattr(path, key, newMark)
        return different
    }
    fun modifiedSinceMark(path: String, name: String, update: Boolean): Boolean = modifiedSinceMark(path(path), name, update)

    @JvmOverloads
    fun find(
        pattern: String,
        root: Path = dir,
        includeHidden: Boolean = findOptions.includeHidden,
        includeDirectories: Boolean = findOptions.includeDirectories
    ): SortedSet<Path> {
        val start = path(root)
        val results = ConcurrentSkipListSet<Path>()
        // Glob patterns need the Windows separator escaped
        val matcher = run {
            val fixedPattern = if (dir.fileSystem.separator == "\\") pattern.replace("/", "\\\\") else pattern
            start.fileSystem.getPathMatcher(when {
                fixedPattern.startsWith("glob:") -> fixedPattern
                fixedPattern.startsWith("regex:") -> fixedPattern
                else -> "glob:$fixedPattern"
            })
        }

        parallelWalk(start) { path ->
            val relative = start.relativize(path)
            if (!includeHidden && relative.any { it.toString().startsWith(".") }) return@parallelWalk
            if (!includeDirectories && path.isDirectory()) return@parallelWalk
            if (matcher.matches(relative)) results += path
        }

        return results
    }

    @JvmOverloads
    fun findAsStringPaths(pattern: String, root: String = "."): List<String> {
        val path = path(root)
        return find(pattern, path).map { it.relativeTo(path).toString().replace(path.fileSystem.separator, "/") }
    }

    /** Diff two files and output the result */
    @JvmOverloads
    fun diff(old: Path, path: Path, contextSize: Int = diffOptions.contextSize): String {
        val originalLines = Files.readAllLines(old)
        val newLines = Files.readAllLines(path)

        val patch: Patch<String> = DiffUtils.diff(originalLines, newLines)

        val unifiedDiff = UnifiedDiffUtils.generateUnifiedDiff(
            old.fileName.toString(),
            path.fileName.toString(),
            originalLines,
            patch,
            contextSize
        )

        return unifiedDiff.joinToLines()
    }

    /** Diff two files and output the result */
    @JvmOverloads
    fun diff(oldPath: String, newPath: String, contextSize: Int = diffOptions.contextSize): String {
        return diff(path(oldPath), path(newPath), contextSize)
    }

    /** Diff two files and output the result */
    @JvmOverloads
    fun diff(oldPath: String, newPath: Path, contextSize: Int = diffOptions.contextSize): String {
        return diff(path(oldPath), newPath, contextSize)
    }

    /** Diff two files and output the result */
    @JvmOverloads
    fun diff(oldPath: Path, newPath: String, contextSize: Int = diffOptions.contextSize): String {
        return diff(oldPath, path(newPath), contextSize)
    }

    /** Diff two strings and output the result */
    @JvmOverloads
    fun diffStrings(old: String, new: String, contextSize: Int = diffOptions.contextSize): String {
        val patch: Patch<String> = DiffUtils.diff(old, new, null)
        val unifiedDiff = UnifiedDiffUtils.generateUnifiedDiff("old", "new", old.splitToLineList(), patch, contextSize)
        return unifiedDiff.joinToLines()
    }

    /** Apply a patch to the old content, and output the result to the [new] path */
    @JvmOverloads
    fun patch(old: Path, patchFile: Path, new: Path = old) {
        new.writeText(patch(old, patchFile))
    }

    fun patch(old: Path, patchFile: Path): String {
        val patchLines = Files.readAllLines(patchFile)
        val patch = UnifiedDiffUtils.parseUnifiedDiff(patchLines)

        val originalLines = Files.readAllLines(old)

        val result = DiffUtils.patch(originalLines, patch)
        return result.joinToLines()
    }

    /** Apply a patch to the old content, and output the result to the [newPath] path */
    @JvmOverloads
    fun patch(oldPath: String, patchFile: String, newPath: String = oldPath) {
        patch(path(oldPath), path(patchFile), path(newPath))
    }

    fun touch(path: Path): Path = touchImpl(path(path))
    fun touch(path: String): Path = touchImpl(path(path))
    private fun touchImpl(path: Path): Path {
        if (!exists(path)) mkdir(path.parent)
        return MoreFiles.touch(path)
    }

    fun xattr(path: Path, name: String, value: String?) {
        val path = path(path)
        val view = path.fileAttributeView<UserDefinedFileAttributeView>()

        if (value != null) {
            val byteValue = ByteBuffer.wrap(value.toByteArray(Charsets.UTF_8))
            log("xattr {} $name=$value", path, name)
            view.write(name, byteValue)
        } else {
            log("xattr {} delete $name", path, name)
            view.delete(name)
        }
    }

}
