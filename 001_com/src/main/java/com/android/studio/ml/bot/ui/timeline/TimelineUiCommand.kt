/*
 * Describes, as one closed set, the update instructions sent to the timeline view: per-message
 * edits keyed by a Long message id, whole-timeline actions, banner changes and interactivity
 * toggles. Because the class is sealed, a consumer's `when` over these commands can be checked for
 * exhaustiveness, so a new subclass shows up wherever such a `when` lacks a branch.
 */
package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.bot.Message
import com.android.studio.ml.bot.MessageChunk
import com.android.studio.ml.bot.MessageFeedbackModel
import com.android.tools.idea.studiobot.Citation
import org.jetbrains.annotations.VisibleForTesting

/**
 * Instructions to the timeline view to update the UI.
 */
@VisibleForTesting
sealed class TimelineUiCommand {
  data class RemoveMessage(val messageId: Long) : TimelineUiCommand() {
    /**
     * javaClass.simpleName gives the nested name alone, so message id 5 prints as
     * RemoveMessage(messageId=5).
     */
    override fun toString(): String = "${javaClass.simpleName}(messageId=$messageId)"
  }

  data class ToggleProgressOnMessage(val messageId: Long, val isInProgress: Boolean) :
    TimelineUiCommand() {
    override fun toString(): String =
      "${javaClass.simpleName}(messageId=$messageId, isInProgress=$isInProgress)"
  }

  /**
   * Unlike its siblings, this keeps the data-class toString, so feedbackModel appears in logs.
   */
  data class ShowFeedbackOnMessage(
    val messageId: Long,
    val feedbackModel: MessageFeedbackModel,
  ) : TimelineUiCommand()

  data class AppendMessage(val message: Message) : TimelineUiCommand() {
    override fun toString(): String = "${javaClass.simpleName}(message=$message)"
  }

  data class AppendChunkToMessage(val messageId: Long, val chunk: MessageChunk) : TimelineUiCommand() {
    override fun toString(): String =
      "${javaClass.simpleName}(messageId=$messageId, chunk=$chunk)"
  }

  data class AppendVerifiedChunkToMessage(val messageId: Long, val chunk: MessageChunk) : TimelineUiCommand() {
    override fun toString(): String =
      "${javaClass.simpleName}(messageId=$messageId, chunk=$chunk)"
  }

  data class AppendCitationsToMessage(
    val messageId: Long,
    val citations: List<Citation>,
  ) : TimelineUiCommand() {
    override fun toString(): String =
      "${javaClass.simpleName}(messageId=$messageId, citations=$citations)"
  }

  /**
   * Plain objects use the default Object toString (name plus hash), while the data objects below
   * print their bare names.
   */
  object ClearMessages : TimelineUiCommand()

  /**
   * This and EndBatchUpdate carry no payload; whoever emits and handles them is left to pair them.
   */
  object StartBatchUpdate : TimelineUiCommand()

  object EndBatchUpdate : TimelineUiCommand()

  object DisplayGeolockError : TimelineUiCommand()

  object ClearQuery : TimelineUiCommand()

  data class ShowTopBanner(val bannerModel: TimelineBanner) : TimelineUiCommand()

  data class ShowBottomBanner(val bannerModel: TimelineBanner) : TimelineUiCommand()

  /**
   * Hides the banner that is currently showing, if any.
   */
  data object HideBanners : TimelineUiCommand()

  /**
   * Emitted to the UI, indicating that the user can now interact with the UI again.
   */
  data object EnableStudioBotUiInteractive : TimelineUiCommand()

  /**
   * Emitted to the UI, indicating that the user cannot interact with the UI anymore.
   */
  data object DisableStudioBotUiInteractive : TimelineUiCommand()
}
