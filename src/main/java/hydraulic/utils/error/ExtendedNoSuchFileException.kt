/*
 * Extends NoSuchFileException with context about a missing path: why the path was needed, the
 * nearest existing ancestor directory and that directory's entries. The walk up the tree and the
 * listing both happen once, at construction. message appends the listing only when
 * isOKToLogContents finds the ancestor inside an allowed directory, and by default those are the
 * default file system's root directories.
 */
package hydraulic.utils.error

import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.kotlin.utils.text.editDistance
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.relativeTo
import kotlin.io.path.relativeToOrNull

class ExtendedNoSuchFileException(path: Path, val requiredBecause: String?) : NoSuchFileException(path.toString()) {
    companion object {
        /**
         * Returns path unchanged when it exists, so it can be used inline.
         */
        @JvmStatic fun assert(path: Path, requiredBecause: String?): Path {
            if (Files.notExists(path)) {
                throw ExtendedNoSuchFileException(path, requiredBecause)
            }
            return path
        }
    }

    val path: Path = path.toAbsolutePath().normalize()
    /** The deepest ancestor directory of [path] that exists, or [path] itself if there is none */
    val nearestParent: Path
    val contentsOfNearestParent: List<Path>
    var parentsInWhichContentsLoggingIsOK: Set<Path>? = null
    val messagePlusJustification: String

    init {
        // Starts from the parent of the absolute, normalized path and climbs until it finds a
        // directory that exists.
        var parent = this.path.parent
        while (parent != null && !Files.exists(parent)) {
            parent = parent.parent
        }
        nearestParent = parent ?: this.path
        contentsOfNearestParent = nearestParent.listDirectoryEntries().sorted()

        messagePlusJustification = if (requiredBecause == null) {
            super.message!!
        } else {
            // For example, requiredBecause "Config is loaded" produces "..., required because
            // config is loaded".
            super.message + ", required because " + requiredBecause.replaceFirstChar { it.lowercase() }
        }
    }

    override val message: String
        get() = if (!this.isOKToLogContents) {
            messagePlusJustification
        } else {
            messagePlusJustification + buildString {
                appendLine()
                appendLine("Contents of " + getDescriptionOfRelativePath() + ":")
                append(contentsOfNearestParent.bulletedList { it.name })
            }
        }

    fun getDescriptionOfRelativePath(): String {
        // nearestParent is an ancestor of path, so the result is "..", "../.." and so on; a single
        // ".." means the file's own directory.
        val relativePath = path.relativize(this.nearestParent)
        return if (relativePath.toString() == "..") {
            "containing directory"
        } else relativePath.toString()
    }

    /**
     * If [nearestParent] lies on the same fs and inside one of our [parentsInWhichContentsLoggingIsOK],
     * then it's OK to list the contents of [nearestParent], else it isn't.
     */
    val isOKToLogContents: Boolean
        get() {

            val ok = parentsInWhichContentsLoggingIsOK ?: defaultFSRootDirs

            assert(ok.all { Files.notExists(it) || Files.isDirectory(it) })

            for (parent in ok) {
                if (parent.fileSystem != nearestParent.fileSystem) {
                    continue
                }
                val nearestParent = this.nearestParent.relativeToOrNull(parent)
                // A relative path that begins with ".." means nearestParent lies outside this
                // root.
                if (nearestParent != null && !nearestParent.startsWith("..")) {
                    return true
                }
            }

            return false
        }

    val mostSimilarFileName: String?
        get() {
            val name: String = path.fileName.toString()
            // Picks the entry with the smallest edit distance; on a tie, minByOrNull keeps the
            // first, which is the earliest in sorted order.
            val best = contentsOfNearestParent
                    .minByOrNull { it.fileName.toString().editDistance(name) }
            return best?.relativeTo(nearestParent)?.toString()
        }
}

/**
 * Computed once when the file is loaded; only roots that are directories are kept.
 */
private val defaultFSRootDirs = FileSystems.getDefault().rootDirectories.toSet().filter { Files.isDirectory(it) }
