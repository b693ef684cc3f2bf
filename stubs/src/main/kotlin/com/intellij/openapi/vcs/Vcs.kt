// Stand-in for the host's VCS basics: file paths, the commit dialog's data key, VCS errors.
package com.intellij.openapi.vcs

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.vfs.StandardFileSystems
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.vcs.commit.CommitWorkflowUi

/** A local file's path, whether or not the file exists. */
class FilePath(val path: String) {
  val virtualFile: VirtualFile? get() = StandardFileSystems.local().findFileByPath(path)
}

object VcsDataKeys {
  @JvmField val COMMIT_WORKFLOW_UI = DataKey.create<CommitWorkflowUi>("Vcs.CommitWorkflowUi")
}

class VcsException(message: String) : Exception(message)
