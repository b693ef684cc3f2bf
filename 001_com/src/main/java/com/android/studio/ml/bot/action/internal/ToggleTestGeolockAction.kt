/*
 * Flips the geolock test mode flag through GeolockChecker and labels the action with the change
 * the next click will make.
 */
package com.android.studio.ml.bot.action.internal

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.geolock.GeolockChecker
import com.intellij.ide.ui.RegistryBooleanOptionDescriptor
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

/**
 * Action to let an internal user enable/disable the geolock test mode.
 */
internal class ToggleTestGeolockAction :
  DumbAwareAction(
    SmlBundle.message("sml.studiobot.internal.geolockTest.text.generic")
  ) {
  override fun getActionUpdateThread(): ActionUpdateThread =
    ActionUpdateThread.BGT

  /**
   * The presentation is never hidden here, so the action stays available whether test mode is on
   * or off.
   */
  override fun update(e: AnActionEvent) {
    val isTestEnabled = GeolockChecker.isTestModeEnabled()
    e.presentation.text = if (isTestEnabled)
      SmlBundle.message("sml.studiobot.internal.geolockTest.text.toDisabled")
    else
      SmlBundle.message("sml.studiobot.internal.geolockTest.text.toEnabled")
  }

  override fun actionPerformed(e: AnActionEvent) {
    // The flag is read and inverted in a single step, so each click reverses the current value.
    GeolockChecker.setTestModeEnabled(!GeolockChecker.isTestModeEnabled())
    // Asks the platform to suggest an IDE restart if a changed option needs one, passing null.
    RegistryBooleanOptionDescriptor.suggestRestartIfNecessary(null)
  }
}
