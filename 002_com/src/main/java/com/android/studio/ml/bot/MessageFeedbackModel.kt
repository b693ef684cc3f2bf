package com.android.studio.ml.bot

import androidx.compose.runtime.State

import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.SmlMetadata

/**
 * Model for rating and feedback of an AIDA response message.
 */
interface MessageFeedbackModel {

  /**
   * The current message rating.
   */
  enum class Rating {
    Upvoted,
    Downvoted,
    NotSet,
  }

  /**
   * ViewModel's current rating state.
   */
  val rating: State<Rating>

  /**
   * Metadata associated with the response message.
   */
  val metadata: SmlMetadata

  /**
   * Defines whether this ViewModel's actions are enabled based on the current response message.
   */
  val isValid: Boolean

  /**
   * Action Listeners:
   */

  /**
   * Marks the message as upvoted.
   */
  fun onUpvoteClick()

  /**
   * Marks the message as downvoted.
   */
  fun onDownvoteClick()

  /**
   * Submits feedback (Chat Bot Event) data to the server.
   */
  fun onSubmitFeedback(feedback: ChatBotEvent.UserFeedback)

  companion object {
    // Each call builds a new model bound to the given metadata. Callers see only the interface.
    fun createInstance(metadata: SmlMetadata): MessageFeedbackModel {
      return MessageFeedbackModelImpl(metadata)
    }
  }
}
