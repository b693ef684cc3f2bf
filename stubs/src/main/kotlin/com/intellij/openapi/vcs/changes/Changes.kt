// Stand-in for the host's VCS changes: a file's change between two revisions, and its current revision on disk.
package com.intellij.openapi.vcs.changes

import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vfs.VirtualFile

/** A file's content in one revision. */
interface ContentRevision {
  val file: FilePath
  val content: String?
  val contentAsBytes: ByteArray? get() = content?.toByteArray()
}

/** The file as it is on disk now. */
class CurrentContentRevision(override val file: FilePath) : ContentRevision {
  override val contentAsBytes: ByteArray? get() = file.virtualFile?.contentsToByteArray()
  override val content: String? get() = file.virtualFile?.let { String(it.contentsToByteArray(), it.charset) }
}

/** A file added (no before revision), deleted (no after revision) or modified. */
class Change(val beforeRevision: ContentRevision?, val afterRevision: ContentRevision?) {
  val virtualFile: VirtualFile? get() = afterRevision?.file?.virtualFile
}

/** What the steps of one commit share. */
class CommitContext
