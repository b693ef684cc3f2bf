package com.android.studio.ml.bot

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.SmlMetadata

/** The rating of one answer; a rating can be given only to answers a backend traced. */
internal class MessageFeedbackModelImpl(override val metadata: SmlMetadata) : MessageFeedbackModel {
  override val rating: MutableState<MessageFeedbackModel.Rating> = mutableStateOf(MessageFeedbackModel.Rating.NotSet)
  override val isValid: Boolean get() = metadata != SmlMetadata.NONE

  override fun onUpvoteClick() { rating.value = MessageFeedbackModel.Rating.Upvoted }

  override fun onDownvoteClick() { rating.value = MessageFeedbackModel.Rating.Downvoted }

  override fun onSubmitFeedback(feedback: ChatBotEvent.UserFeedback) = sendFeedback(feedback)
}
