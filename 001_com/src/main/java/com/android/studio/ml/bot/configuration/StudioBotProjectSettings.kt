package com.android.studio.ml.bot.configuration

/** The assistant's settings for one project (a project service). */
interface StudioBotProjectSettings {
  /** This project's answer when context sharing is asked per project. */
  var projectContextSharing: StudioBotProjectSettingsImpl.ProjectContextSharing
}

class StudioBotProjectSettingsImpl : StudioBotProjectSettings {
  enum class ProjectContextSharing { Unknown, OptedIn, OptedOut }

  override var projectContextSharing = ProjectContextSharing.Unknown
}
