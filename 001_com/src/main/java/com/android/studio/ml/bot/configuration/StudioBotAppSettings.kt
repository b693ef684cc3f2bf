package com.android.studio.ml.bot.configuration

import com.android.studio.ml.ProductVariant
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.timeline.BotTimelineController
import com.android.studio.ml.bot.ui.timeline.InputHistoryEntry
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/** Whether the assistant may send project files to the model. */
enum class ContextSharingMode { Unknown, AlwaysShare, NeverShare, AskPerProject }

/** The assistant's settings for the whole IDE (an application service), kept in `options/ai.settings.xml`. */
@State(name = "AiAssistantSettings", storages = [Storage("ai.settings.xml")])
class StudioBotAppSettings : SimplePersistentStateComponent<StudioBotAppSettings.AppState>(AppState()) {
  class AppState : BaseState() {
    var contextSharingMode by property(ContextSharingMode.Unknown)
    var onboardingCompleted by property(false)
    var isAcceptedCurrentTerms by property(false)
    var isCodeCompletionEnabled by property(true)
    var isPreviewAttachmentEnabled by property(false)
    var productVariant by property<ProductVariant?>(null)
    var queries by list<String>()
  }

  var contextSharingMode by state::contextSharingMode
  var onboardingCompleted by state::onboardingCompleted
  var isAcceptedCurrentTerms by state::isAcceptedCurrentTerms
  var isCodeCompletionEnabled by state::isCodeCompletionEnabled
  var isPreviewAttachmentEnabled by state::isPreviewAttachmentEnabled

  /** The variant a business-domain user chose, if any. */
  var productVariant by state::productVariant

  /** The user's latest queries in the chat, oldest first (their texts are kept, not their attachments). */
  val queryHistory = state.queries.mapTo(mutableListOf()) { InputHistoryEntry(it) }

  fun saveQueryInHistory(query: String, attachments: List<Attachment>) {
    queryHistory += InputHistoryEntry(query, attachments)
    if (queryHistory.size > BotTimelineController.PROMPT_HISTORY_SIZE) queryHistory.removeAt(0)
    state.queries = queryHistory.mapTo(mutableListOf()) { it.query }
  }

  fun clearQueryHistory() { queryHistory.clear(); state.queries = mutableListOf() }

  override fun loadState(state: AppState) {
    super.loadState(state)
    queryHistory.clear()
    state.queries.mapTo(queryHistory) { InputHistoryEntry(it) }
  }
}

/** Files of [project] may be shared if sharing is always on, or asked per project and opted in for it. */
fun StudioBotAppSettings.isContextSharingEnabled(project: Project): Boolean =
  when (contextSharingMode) {
    ContextSharingMode.AlwaysShare -> true
    ContextSharingMode.AskPerProject ->
      project.service<StudioBotProjectSettings>().getProjectContextSharing() == StudioBotProjectSettingsImpl.ProjectContextSharing.OptedIn
    ContextSharingMode.NeverShare, ContextSharingMode.Unknown -> false
  }
