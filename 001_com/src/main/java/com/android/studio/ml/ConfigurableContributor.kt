package com.android.studio.ml

import com.intellij.openapi.project.Project
import com.intellij.ui.dsl.builder.Panel

interface ConfigurableContributor {
  /**
   * Defines an UI component that can be contributed into the settings panel of the plugin.
   */
  interface ConfigurableContributorComponent {
    /**
     * Create the UI component within the existing builder.
     */
    fun setupUi(builder: Panel)

    /**
     * Updates the state of this component. Does nothing by default.
     */
    fun update() {}
  }

  /**
   * Defines a contribution submenu ("section") that contains a list of components that are displayed as a separate section
   * in the settings UI.
   */
  interface SectionConfigurableContributorComponent : ConfigurableContributorComponent {
    val title: String
    val isCollapsible: Boolean
    /**
     * Visible unless an implementation overrides this.
     */
    val isVisible: Boolean
      get() = true
  }

  /**
   * Defines the main contribution of the settings panel.
   */
  interface MainConfigurableContributorComponent : ConfigurableContributorComponent

  /** Get all configurable contributor components. */
  fun getContributionComponents(project: Project): List<ConfigurableContributorComponent>

  companion object {
    /** Fetch all contributors of the active model provider. */
    val contributors: List<ConfigurableContributor>
      get() {
        // Read again on every access and never cached, so a change of active provider shows up in
        // the next read.
        return ModelProvider.activeModelProvider().configurableContributors()
      }
  }
}
