/*
 * Provides an internal IDE action that lets a user pick which geolock state the test geolock
 * checker reports. update shows the action only when geolock test mode is on and the current
 * checker is a TestGeolockChecker, and it puts the current state's name into the menu text.
 * actionPerformed lists every GeolockState value in a searchable popup with the current one
 * preselected. Choosing an item calls setTestGeolockState, which emits that item on the test
 * checker's geolockState flow.
 */
package com.android.studio.ml.bot.action.internal

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.geolock.GeolockChecker
import com.android.studio.ml.geolock.TestGeolockChecker
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.ColoredListCellRenderer
import com.intellij.ui.speedSearch.SpeedSearchUtil
import com.intellij.util.ui.JBInsets
import javax.swing.JList
import javax.swing.ListSelectionModel

/**
 * The constructor sets only the generic text, and update replaces it with text that names the
 * current state.
 */
@Suppress("ActionPresentationInstantiatedInCtor")
internal class SetTestGeolockStateAction :
  DumbAwareAction(
    SmlBundle.message("sml.studiobot.internal.setTestGeolockState.textWithoutState")
  ) {
  /**
   * update only reads GeolockChecker state, so it can run on a background thread rather than the
   * UI thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread =
    ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    val isTestEnabled = GeolockChecker.isTestModeEnabled()
    val isUsingTestChecker = GeolockChecker.current() is TestGeolockChecker
    e.presentation.isEnabledAndVisible = isTestEnabled && isUsingTestChecker
    // With test mode off the action is already hidden, so the text is left unchanged.
    if (!isTestEnabled) return

    val currentState = GeolockChecker.current().geolockState.value
    e.presentation.text = SmlBundle.message(
      "sml.studiobot.internal.setTestGeolockState.text",
      currentState.name
    )
  }

  override fun actionPerformed(e: AnActionEvent) {
    val currentState = GeolockChecker.current().geolockState.value
    val allOptions = GeolockChecker.GeolockState.values().toList()

    JBPopupFactory.getInstance().createPopupChooserBuilder(allOptions)
      .setVisibleRowCount(allOptions.size)
      .setSelectionMode(ListSelectionModel.SINGLE_SELECTION)
      .setSelectedValue(currentState, true)
      .setItemChosenCallback { selected -> selected?.let { setTestGeolockState(it) } }
      .setRenderer(object : ColoredListCellRenderer<GeolockChecker.GeolockState>() {
        init { ipad = JBInsets.create(4, 8) }
        override fun customizeCellRenderer(
          list: JList<out GeolockChecker.GeolockState>,
          value: GeolockChecker.GeolockState,
          index: Int,
          selected: Boolean,
          hasFocus: Boolean
        ) {
          append(value.name)
          // Highlights the characters that match the text typed for speed search.
          SpeedSearchUtil.applySpeedSearchHighlighting(list, this, true, selected)
        }
      })
      .setNamerForFiltering { it.name }
      .setAutoPackHeightOnFiltering(false)
      .setTitle(SmlBundle.message("sml.studiobot.internal.setTestGeolockState.dialog.title"))
      .createPopup()
      .apply { e.project?.let { showCenteredInCurrentWindow(it) } ?: showInFocusCenter() }
  }

  private fun setTestGeolockState(newState: GeolockChecker.GeolockState) {
    // If the checker is no longer a TestGeolockChecker when an item is chosen, checkNotNull throws
    // IllegalStateException with this message.
    val geolockChecker: TestGeolockChecker = checkNotNull(GeolockChecker.current() as? TestGeolockChecker) {
      "Somehow this action was executed with a non-test GeolockChecker"
    }
    geolockChecker.geolockState.tryEmit(newState)
  }
}
