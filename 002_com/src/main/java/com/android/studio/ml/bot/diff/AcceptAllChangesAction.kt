/*
 * Applies every non-skipped change of a unified diff viewer inside one undoable write command,
 * walking the changes from last to first.
 */
package com.android.studio.ml.bot.diff

import com.google.common.annotations.VisibleForTesting
import com.intellij.diff.tools.fragmented.UnifiedDiffChange
import com.intellij.diff.util.Side
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.project.Project

@VisibleForTesting
fun acceptAllChanges(viewer: BotUnifiedDiffViewer, project: Project) {
  // A null change list is treated as empty, so the command then writes nothing.
  WriteCommandAction.writeCommandAction(project).run<RuntimeException> {
    // Apply the changes from last to first.
    (viewer.diffChanges?.reversed() ?: emptyList<UnifiedDiffChange>()).forEach { change ->
      if (!change.isSkipped) {
        viewer.replaceChange(change, Side.RIGHT)
      }
    }
  }
}
