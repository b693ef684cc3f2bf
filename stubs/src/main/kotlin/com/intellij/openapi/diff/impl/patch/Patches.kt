// Stand-in for the host's patches: a text or binary file's patch, and unified diffs of text patches.
package com.intellij.openapi.diff.impl.patch

import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.changes.CommitContext
import com.intellij.util.diff.Diff
import java.io.Writer
import java.nio.file.Path

/** A file's patch; [beforeName] is null for an added file, [afterName] for a deleted one (paths relative to the base folder). */
abstract class FilePatch(val beforeName: String?, val afterName: String?)

class TextFilePatch(beforeName: String?, afterName: String?, val beforeText: String?, val afterText: String?) : FilePatch(beforeName, afterName)

class BinaryFilePatch(beforeName: String?, afterName: String?, val beforeContent: ByteArray?, val afterContent: ByteArray?) : FilePatch(beforeName, afterName)

object UnifiedDiffWriter {
  private const val CONTEXT = 3

  /** Writes the text patches of [patches] as unified diffs, one hunk from the first to the last changed line, with [CONTEXT] lines around. */
  @JvmStatic fun write(project: Project?, basePath: Path?, patches: Collection<FilePatch>, writer: Writer, lineSeparator: String, commitContext: CommitContext?, extensions: List<Any>?) {
    fun lines(text: String?) = if (text.isNullOrEmpty()) emptyList() else text.removeSuffix("\n").split('\n')
    fun range(start: Int, count: Int) = "${if (count == 0) start else start + 1},$count"
    for (patch in patches.filterIsInstance<TextFilePatch>()) {
      val before = lines(patch.beforeText)
      val after = lines(patch.afterText)
      val change = Diff.buildChanges(before.toTypedArray<Any?>(), after.toTypedArray<Any?>()) ?: continue
      val start = maxOf(0, change.line0 - CONTEXT)
      val tail = minOf(CONTEXT, before.size - change.line0 - change.deleted)
      writer.write("--- ${patch.beforeName?.let { "a/$it" } ?: "/dev/null"}$lineSeparator+++ ${patch.afterName?.let { "b/$it" } ?: "/dev/null"}$lineSeparator")
      val lead = change.line0 - start
      writer.write("@@ -${range(start, lead + change.deleted + tail)} +${range(change.line1 - lead, lead + change.inserted + tail)} @@$lineSeparator")
      val out = before.subList(start, change.line0).map { " $it" } +
        before.subList(change.line0, change.line0 + change.deleted).map { "-$it" } +
        after.subList(change.line1, change.line1 + change.inserted).map { "+$it" } +
        before.subList(change.line0 + change.deleted, change.line0 + change.deleted + tail).map { " $it" }
      out.forEach { writer.write(it + lineSeparator) }
    }
  }
}
