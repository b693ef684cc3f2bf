/*
 * Callable that builds an error reply by wrapping the response in a SlashCommandError with the
 * given severity and no metadata.
 */
package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.ModelError
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata

private class ErrorResponseFactory(val response: String, val severity: ModelError.Severity) :
  () -> SmlConversation.ResponseChunk {
  override fun invoke(): SmlConversation.ResponseChunk =
    SmlConversation.ErrorChunk(ModelError.SlashCommandError(response, severity), SmlMetadata.NONE)
}
