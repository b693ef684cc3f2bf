// Stand-in for the host's patch making: patches of changes, the folder they are relative to, Git headers and blob hashes.
package com.intellij.openapi.vcs.changes.patch

import com.intellij.openapi.diff.impl.patch.BinaryFilePatch
import com.intellij.openapi.diff.impl.patch.FilePatch
import com.intellij.openapi.diff.impl.patch.TextFilePatch
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.changes.ContentRevision
import java.io.Writer
import java.nio.file.Path
import java.security.MessageDigest

object PatchWriter {
  /** The project's base folder. */
  @JvmStatic fun calculateBaseDirForWritingPatch(project: Project, changes: Collection<Change>): Path = Path.of(project.basePath!!)
}

class CreatePatchCommitExecutor {
  class DefaultPatchBuilder(project: Project) {
    /** A patch for each change; a side holding a NUL byte in its first 8000 bytes makes the patch binary, as Git decides. */
    fun buildPatches(baseDir: Path, changes: Collection<Change>, reversePatch: Boolean, honorExcludedFromCommit: Boolean): List<FilePatch> =
      changes.map { change ->
        val (before, after) = if (reversePatch) change.afterRevision to change.beforeRevision else change.beforeRevision to change.afterRevision
        fun name(r: ContentRevision?) = r?.let { baseDir.relativize(Path.of(it.file.path)).joinToString("/") }
        val bytes = listOf(before?.contentAsBytes, after?.contentAsBytes)
        if (bytes.any { b -> b != null && b.take(8000).contains(0) }) BinaryFilePatch(name(before), name(after), bytes[0], bytes[1])
        else TextFilePatch(name(before), name(after), before?.content, after?.content)
      }
  }
}

object GitPatchWriter {
  /** Git's `diff --git` line, with the mode line of an added or deleted file. */
  @JvmStatic fun writeGitHeader(writer: Writer, basePath: Path, patch: FilePatch, lineSeparator: String) {
    writer.write("diff --git a/${patch.beforeName ?: patch.afterName} b/${patch.afterName ?: patch.beforeName}$lineSeparator")
    if (patch.beforeName == null) writer.write("new file mode 100644$lineSeparator")
    if (patch.afterName == null) writer.write("deleted file mode 100644$lineSeparator")
  }
}

object BlobIndexUtil {
  /** Git's hash of no content. */
  const val NOT_COMMITTED_HASH = "0000000000000000000000000000000000000000"

  /** Git's blob hash: SHA-1 of `blob <size>\0` and the bytes. */
  @JvmStatic fun getSha1(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-1").run { update("blob ${bytes.size}\u0000".toByteArray()); digest(bytes) }.joinToString("") { "%02x".format(it) }
}
