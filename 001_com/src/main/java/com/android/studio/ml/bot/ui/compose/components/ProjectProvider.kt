package com.android.studio.ml.bot.ui.compose.components

import com.intellij.openapi.project.Project

/** Hands the timeline's composables the [project] they work in. */
interface ProjectProvider {
  val project: Project

  companion object {
    fun wrap(project: Project): ProjectProvider = object : ProjectProvider {
      override val project = project
    }
  }
}
