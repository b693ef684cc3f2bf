package com.android.studio.ml.bot.configuration

/** The assistant's settings for one project (a project service). */
interface StudioBotProjectSettings {
  /** This project's answer when context sharing is asked per project. */
  fun getProjectContextSharing(): StudioBotProjectSettingsImpl.ProjectContextSharing
  fun setProjectContextSharing(sharing: StudioBotProjectSettingsImpl.ProjectContextSharing)
}

class StudioBotProjectSettingsImpl : StudioBotProjectSettings {
  enum class ProjectContextSharing { Unknown, OptedIn, OptedOut }

  private var projectContextSharing = ProjectContextSharing.Unknown

  override fun getProjectContextSharing() = projectContextSharing

  override fun setProjectContextSharing(sharing: ProjectContextSharing) {
    projectContextSharing = sharing
  }
}
