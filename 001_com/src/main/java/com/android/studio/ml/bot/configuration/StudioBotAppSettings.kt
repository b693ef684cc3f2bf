package com.android.studio.ml.bot.configuration

import com.android.studio.ml.ProductVariant
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.timeline.BotTimelineController
import com.android.studio.ml.bot.ui.timeline.InputHistoryEntry
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/** Whether the assistant may send project files to the model. */
enum class ContextSharingMode { Unknown, AlwaysShare, NeverShare, AskPerProject }

/** The assistant's settings for the whole IDE (an application service). */
class StudioBotAppSettings {
  var contextSharingMode: ContextSharingMode = ContextSharingMode.Unknown
  var onboardingCompleted: Boolean = false
  var isAcceptedCurrentTerms: Boolean = false
  var isCodeCompletionEnabled: Boolean = true
  var isPreviewAttachmentEnabled: Boolean = false

  /** The variant a business-domain user chose, if any. */
  var productVariant: ProductVariant? = null

  /** The user's latest queries in the chat, oldest first. */
  val queryHistory = mutableListOf<InputHistoryEntry>()

  fun saveQueryInHistory(query: String, attachments: List<Attachment>) {
    queryHistory += InputHistoryEntry(query, attachments)
    if (queryHistory.size > BotTimelineController.PROMPT_HISTORY_SIZE) queryHistory.removeAt(0)
  }

  fun clearQueryHistory() = queryHistory.clear()
}

/** Files of [project] may be shared if sharing is always on, or asked per project and opted in for it. */
fun StudioBotAppSettings.isContextSharingEnabled(project: Project): Boolean =
  when (contextSharingMode) {
    ContextSharingMode.AlwaysShare -> true
    ContextSharingMode.AskPerProject ->
      project.service<StudioBotProjectSettings>().getProjectContextSharing() == StudioBotProjectSettingsImpl.ProjectContextSharing.OptedIn
    ContextSharingMode.NeverShare, ContextSharingMode.Unknown -> false
  }
