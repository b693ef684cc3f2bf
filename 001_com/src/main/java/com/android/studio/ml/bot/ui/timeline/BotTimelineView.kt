package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.tools.idea.studiobot.Citation
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project

import javax.swing.JComponent

import kotlinx.coroutines.flow.Flow

/** View for showing the bot timeline. */
internal interface BotTimelineView {
  /**
   * Settings for where the BotTimelineView is being used.
   *
   * Consumers can use this for any settings they need to condition their UI off of.
   */
  val settings: StudioBotAppSettings

  /** The swing component to render in the UI. */
  val component: JComponent

  /** A shared flow to collect user submissions to the timeline. */
  val onUserQuerySubmit: Flow<BotTimelineQuery>

  /** To be called before navigating away from the UI to clean up resources. */
  fun onNavigateAway()

  /** Send a [command] to change the UI state. */
  fun sendCommand(command: TimelineUiCommand)

  /** Get the citations associated with the [codeText] from the message with [messageId]. */
  fun getCitationsForCode(messageId: Long, codeText: String): List<Citation>

  /** Whether the chat session is busy. */
  var isBusy: Boolean

  /**
   * The factory gives callers only the interface. The view's lifetime hangs off [disposable]: the
   * implementation registers its own child disposable beneath it, so disposing the parent also
   * tears the view down.
   */
  companion object {
    /** Create a [BotTimelineView] implementation. */
    internal fun create(
      project: Project,
      disposable: Disposable,
      settings: StudioBotAppSettings,
    ): BotTimelineView {
      return BotTimelineViewImpl(project, disposable, settings)
    }
  }
}
