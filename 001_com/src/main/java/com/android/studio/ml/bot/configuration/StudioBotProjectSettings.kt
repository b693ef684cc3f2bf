package com.android.studio.ml.bot.configuration

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.project.Project

/** The assistant's settings for one project (a project service). */
interface StudioBotProjectSettings {
  /** This project's answer when context sharing is asked per project. */
  fun getProjectContextSharing(): StudioBotProjectSettingsImpl.ProjectContextSharing
  fun setProjectContextSharing(sharing: StudioBotProjectSettingsImpl.ProjectContextSharing)
}

/** Kept in `options/ai.project.settings.xml`, each project's answer under its base path. */
@State(name = "AiAssistantProjectSettings", storages = [Storage("ai.project.settings.xml")])
class StudioBotProjectSettingsImpl(private val project: Project? = null) :
  SimplePersistentStateComponent<StudioBotProjectSettingsImpl.ProjectsState>(ProjectsState()), StudioBotProjectSettings {
  enum class ProjectContextSharing { Unknown, OptedIn, OptedOut }

  class ProjectsState : BaseState() {
    var sharing by property(mapOf<String, ProjectContextSharing>())
  }

  private val key get() = project?.basePath.orEmpty()

  override fun getProjectContextSharing() = state.sharing[key] ?: ProjectContextSharing.Unknown

  override fun setProjectContextSharing(sharing: ProjectContextSharing) {
    state.sharing += key to sharing
  }
}
