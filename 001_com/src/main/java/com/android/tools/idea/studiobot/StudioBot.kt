package com.android.tools.idea.studiobot

import com.android.studio.ml.ModelProvider
import com.android.studio.ml.api.AiExcludeServiceImpl
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/** The assistant as the rest of the IDE sees it: whether it can be used, its model, and what it may read. */
class StudioBot {
  /** Whether the active model provider is enabled and ready (signed in and onboarded). */
  val isAvailable: Boolean
    get() = ModelProvider.activeModelProvider().let { it.isEnabled() && it.state == ModelProvider.State.Ready }

  /** Whether prompts may carry the files of [project]. */
  fun isContextAllowed(project: Project): Boolean = ContextSharingSettingsProvider.isContextSharingAllowed(project)

  fun aiExcludeService(project: Project): AiExcludeService = AiExcludeService.getInstance(project)

  /** The application's exclusion service, asked with the project. */
  fun aiExcludeService(): AiExcludeService = service<AiExcludeServiceImpl>()

  /** The active model provider's model. */
  fun model(project: Project): Model = ModelProvider.activeModelProvider().model

  /** The chat of [project]. */
  fun chat(project: Project) = ChatService(project)

  /** Where a query to the assistant comes from. */
  enum class RequestSource { EDITOR, BUILD }

  companion object {
    fun getInstance(): StudioBot = service()
  }
}
