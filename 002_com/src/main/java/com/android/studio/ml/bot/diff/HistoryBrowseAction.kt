package com.android.studio.ml.bot.diff

import com.android.studio.ml.SmlBundle
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.ex.ComboBoxAction
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.util.Condition

import javax.swing.JComponent

/**
 * Provides the ability to select a specific item in the diff history. The currently selected
 * position will be shown in the title, followed by the query for the current entry. The popup menu
 * is presented using the entire list from the supplied [diffHistory].
 */
class HistoryBrowseAction(private val diffHistory: DiffHistory) : ComboBoxAction(), DumbAware {

  init {
    popupTitle = SmlBundle.message("sml.studiobot.diff.browse.popup.name")
  }

  override fun update(e: AnActionEvent) {
    // With a single entry there is nothing else to select.
    e.presentation.isEnabled = diffHistory.entries.size > 1
    // The position is shown one-based, and the query is cut to 30 characters.
    e.presentation.text =
      SmlBundle.message(
        "sml.studiobot.diff.random.access",
        diffHistory.position + 1,
        diffHistory.currentEntry.getDisplayQuery(MAX_TITLE_DESCRIPTION_LENGTH),
      )
  }

  override fun displayTextInToolbar() = true

  /**
   * update reads only diffHistory, so it can run off the UI thread.
   */
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun createPopupActionGroup(button: JComponent, dataContext: DataContext): DefaultActionGroup {
    // One action per entry, in history order, each showing its one-based index.
    return DefaultActionGroup(diffHistory.entries.indices.map { HistoryRandomAccessAction(diffHistory, it) })
  }

  override fun getPreselectCondition(): Condition<AnAction> {
    // Preselects the entry at the current position; other action types never match.
    return Condition { (it as? HistoryRandomAccessAction)?.isCurrent() == true }
  }
}
