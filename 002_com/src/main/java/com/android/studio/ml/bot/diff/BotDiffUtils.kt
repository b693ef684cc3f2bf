/*
 * Sends transform diffs to the IDE diff window with a viewer of its own. `showDiff` marks the
 * request so the window builds a `BotUnifiedDiffViewer` that holds the merger and history.
 * `showDiffFromHistory` reopens the history's current request the same way.
 */
package com.android.studio.ml.bot.diff

import com.android.studio.ml.bot.action.JvmCodeMerger
import com.intellij.diff.DiffManager
import com.intellij.diff.FrameDiffTool
import com.intellij.diff.requests.DiffRequest
import com.intellij.diff.util.DiffUserDataKeysEx
import com.intellij.openapi.project.Project

/** Opens the diffs of transforms in a [BotUnifiedDiffViewer]. */
object BotDiffUtils {
  fun showDiff(project: Project, merger: JvmCodeMerger, request: DiffRequest, history: DiffHistory) {
    // The mark is stored on the request itself, so a request reopened from history is marked again
    // and its viewer gets the history passed in at that time.
    request.putUserData(DiffUserDataKeysEx.FORCE_DIFF_TOOL, FrameDiffTool { _, r -> BotUnifiedDiffViewer(project, r, merger, history) })
    DiffManager.getInstance().showDiff(project, request)
  }

  /** Opens the current entry of [history] again. */
  fun showDiffFromHistory(project: Project, merger: JvmCodeMerger, history: DiffHistory) =
    showDiff(project, merger, history.currentEntry.diffRequest, history)
}
