// Stand-in for the host's settings API: ConfigurableProvider, ConfigurationException, ShowSettingsUtil.
package com.intellij.openapi.options

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project

abstract class ConfigurableProvider {
  abstract fun createConfigurable(): Configurable?
  open fun canCreateConfigurable() = true
}

open class ConfigurationException(message: String?) : Exception(message)

abstract class ShowSettingsUtil {
  /** Opens the registered settings page of that class. */
  abstract fun showSettingsDialog(project: Project?, toSelect: Class<out Configurable>)
  /** Shows the page in a dialog, runs [advancedInitialization] once its component exists; true when applied. */
  abstract fun editConfigurable(project: Project?, configurable: Configurable, advancedInitialization: Runnable?): Boolean
  fun editConfigurable(project: Project?, configurable: Configurable) = editConfigurable(project, configurable, null)

  companion object {
    @JvmStatic fun getInstance(): ShowSettingsUtil = ApplicationManager.getApplication().getService(ShowSettingsUtil::class.java)
  }
}
