/*
 * Models the lifecycle of a single-file edit as a closed set of states: initializing, invoked on a
 * file, failed with a cause, diff computed with its approval status, or restored from an earlier
 * response.
 */
package com.google.aiplugin.agents.tools.write

import com.android.studio.ml.bot.agents.tools.Diff
import com.google.aiplugin.agents.tools.UserApprovalProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

sealed class SingleFileEditHandlerState {
  object Initializing : SingleFileEditHandlerState()

  class Invoked(val file: File, val project: Project) : SingleFileEditHandlerState()

  class Error(val file: File, val cause: String, val project: Project) :
    SingleFileEditHandlerState()

  /**
   * This is the only state declared as a data class, so it alone gets copy and structural
   * equality; newErrors defaults to null.
   */
  data class DiffComputed(
    val file: File,
    val newText: String,
    val diff: Diff,
    val virtualFile: VirtualFile?,
    val project: Project,
    val isNewFile: Boolean,
    val approvalStatus: UserApprovalProvider.ApprovalStatus,
    val newErrors: List<String>? = null,
  ) : SingleFileEditHandlerState()

  class Restored(
    val file: File,
    val content: String?,
    val applied: Boolean,
    val project: Project,
  ) : SingleFileEditHandlerState()
}
