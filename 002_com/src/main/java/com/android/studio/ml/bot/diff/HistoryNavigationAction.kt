/*
 * Base class for toolbar actions that move a diff window to another history entry. Subclasses
 * supply the target index. update enables the button only when that index is in range.
 * actionPerformed closes the current diff editor and shows a diff built from a history copy set to
 * that index.
 */
package com.android.studio.ml.bot.diff

import com.android.studio.ml.bot.action.JvmCodeMerger
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.util.NlsActions

import java.util.function.Supplier

import javax.swing.Icon

/**
 * Action used as a base class for navigating to a [DiffHistory.Entry]. It uses the property
 * [diffHistory] to determine if a tool bar button should be enabled along with
 * [getTargetPosition].
 */
abstract class HistoryNavigationAction(protected val diffHistory: DiffHistory, @NlsActions.ActionText text: String, icon: Icon? = null) : DumbAwareAction(Supplier{text}, icon) {

  // Can be out of range: for example, going back from position 0 gives -1.
  protected abstract fun getTargetPosition(): Int

  override fun actionPerformed(e: AnActionEvent) {
    val newIndex = getTargetPosition()
    // Choosing the entry already shown does nothing, so the diff is not reopened.
    if (newIndex == diffHistory.position) {
      return
    }
    // Nothing happens unless the project, the focused file editor and the merger are all present.
    e.project?.let { project ->
      e.getData(PlatformCoreDataKeys.FILE_EDITOR)?.let { diffFileEditor ->
        JvmCodeMerger.getInstance()?.let { merger ->
          FileEditorManager.getInstance(project).closeFile(diffFileEditor.file)
          val updatedHistory = diffHistory.withPosition(newIndex)
          val entryToRestore = updatedHistory.currentEntry
          BotDiffUtils.showDiffFromHistory(project, merger, updatedHistory)
        }
      }
    }
  }

  override fun update(e: AnActionEvent) {
    val presentation = e.presentation
    val size = diffHistory.entries.size
    val targetPosition = getTargetPosition()
    // 0..<size excludes size, so with three entries, forward from position 2 (target 3) is
    // disabled.
    presentation.isEnabled = targetPosition in 0..<size
  }

  override fun displayTextInToolbar() = false

  override fun getActionUpdateThread() = ActionUpdateThread.BGT
}
